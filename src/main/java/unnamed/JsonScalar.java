/*
 * Wraps a single JSON boolean, number or string, rejecting null at construction through a
 * precondition check. The typed getters convert between these forms: numbers are read directly,
 * strings are parsed, and a stored string is handed out as a LazyNumber. Equality treats two
 * integral numbers by long value and other numbers by double value, so Integer 5 equals Long 5 and
 * Integer 1 equals Double 1.0.
 */
package unnamed;

import com.google.gson.JsonElement;

import java.math.BigInteger;

public final class JsonScalar extends JsonElement {
    public final Object value;

    public JsonScalar(Boolean bool) {
        value = JsonPreconditions.checkNotNull(bool);
    }

    public JsonScalar(Number number) {
        value = JsonPreconditions.checkNotNull(number);
    }

    public JsonScalar(String string) {
        value = JsonPreconditions.checkNotNull(string);
    }

    /**
     * True only for BigInteger, Long, Integer, Short and Byte, so Double 2.0 and the string "2"
     * both count as not integral.
     */
    public static boolean isIntegral(JsonScalar scalar) {
        Object value = scalar.value;
        boolean integral = false;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (number instanceof BigInteger || number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
                integral = true;
            }
        }

        return integral;
    }

    public long getAsLong() {
        // A string is parsed with Long.parseLong, so "12" gives 12 while "1.5" or "true" throws
        // NumberFormatException.
        return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
    }

    public Number getAsNumber() {
        Object value = this.value;
        // A stored string is wrapped in LazyNumber instead of being parsed here; any other value
        // is returned as the stored Number.
        return value instanceof String ? new LazyNumber((String) value) : (Number) value;
    }

    public String getAsString() {
        if (isNumber()) {
            return getAsNumber().toString();
        } else {
            // Booleans give "true" or "false"; a string is returned as stored.
            return isBoolean() ? ((Boolean) value).toString() : (String) value;
        }
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public boolean isString() {
        return value instanceof String;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null) {
            // An exact class check, not instanceof, so only two JsonScalar instances can ever
            // compare equal.
            if (JsonScalar.class != other.getClass()) {
                return false;
            } else {
                JsonScalar that = (JsonScalar) other;
                if (value == null) {
                    return that.value == null;
                } else {
                    // Both integral: compared as longs, so Byte 7 equals Long 7.
                    if (isIntegral(this) && isIntegral(that)) {
                        return getAsNumber().longValue() == that.getAsNumber().longValue();
                    } else {
                        Object value = this.value;
                        // Any mix involving a non-integral number compares as doubles, so Integer
                        // 1 equals Double 1.0.
                        if (value instanceof Number && that.value instanceof Number) {
                            double thisDouble = getAsNumber().doubleValue();
                            double thatDouble = that.getAsNumber().doubleValue();
                            // equal values, or both NaN
                            return thisDouble == thatDouble || (Double.isNaN(thisDouble) && Double.isNaN(thatDouble));
                        } else {
                            // Booleans and strings use their own equals, so the string "1" never
                            // equals the number 1.
                            return value.equals(that.value);
                        }
                    }
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 31;
        } else {
            long bits;
            // Integral values hash their long value directly, while strings and booleans return
            // their own hashCode.
            if (isIntegral(this)) {
                bits = getAsNumber().longValue();
            } else {
                if (!(value instanceof Number)) {
                    return value.hashCode();
                }

                bits = Double.doubleToLongBits(getAsNumber().doubleValue());
            }

            // Folds 64 bits into 32 by XOR of the high and low halves; for example, 2^32 + 1 gives
            // 1 XOR 1 = 0.
            return (int) (bits ^ bits >>> 32);
        }
    }

    public boolean getAsBoolean() {
        // A non-boolean goes through getAsString and Boolean.parseBoolean, which is true only for
        // "true" in any case, so the number 1 gives false.
        return isBoolean() ? (Boolean) value : Boolean.parseBoolean(getAsString());
    }

    public double getAsDouble() {
        return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
    }

    public int getAsInt() {
        return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
    }

    @Override
    public JsonScalar deepCopy() {
        // Returns the same instance; the value field is final and is not replaced after
        // construction.
        return this;
    }
}
