/*
 * A Value holding an array of child Values. Cloning copies each child, setValue wraps raw objects,
 * and equality compares elements in order.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public class ValueArray extends Value {
    public Value[] values;

    public ValueArray(int length) {
        super();
        values = new Value[length];
    }

    public ValueArray(Value... values) {
        super();
        this.values = values;
    }

    @Override
    public void writeTo(ValueWriter writer) throws IOException {
        // Writes tag 10 with the element count, then the encoded size of each element.
        writer.writeTag(10, values.length);
        for(Value value : values) {
            writer.writeLength(writer.sizeOf(value));
        }
    }

    @Override
    public ValueArray clone() {
        Value[] values = new Value[this.values.length];
        for(int i = 0; i < values.length; i += 1) {
            // Null slots stay null in the copy; every other slot is cloned on its own.
            values[i] = this.values[i] != null ? this.values[i].clone() : null;
        }
        return new ValueArray(values);
    }

    public Value[] getValues() {
        return values;
    }

    public void setValue(int position, Object value) {
        values[position] = wrap(value);
    }

    @Override
    public void accept(ValueWriter writer) {
        // The superclass visit runs first, then each element in order.
        super.accept(writer);
        for(Value value : values) {
            value.accept(writer);
        }
    }

    @Override
    public boolean equals(Object other) {
        if(other == null) return false;
        if(other.getClass().equals(ValueArray.class)) {
            ValueArray o = (ValueArray) other;
            return Arrays.equals(o.getValues(), values);
        } else {
            Value o = wrap(other);
            if(o.getClass().equals(ValueArray.class)) {
                return Arrays.equals(((ValueArray) o).getValues(), values);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 89;
        int result = 7;
        result = prime * result + Arrays.deepHashCode(values);
        return result;
    }
}
