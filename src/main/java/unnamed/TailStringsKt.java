package unnamed;

public class TailStringsKt extends StringsBase {
    public static final String takeLast(String $this$takeLast, int n) {
        Intrinsics.checkNotNullParameter($this$takeLast, "<this>");
        // A negative n throws. An n at or beyond the length returns the whole string.
        if (n >= 0) {
            String result = $this$takeLast.substring($this$takeLast.length() - Ranges.coerceAtMost(n, $this$takeLast.length()));
            Intrinsics.checkNotNullExpressionValue(result, "this as java.lang.String).substring(startIndex)");
            return result;
        } else {
            String message = "Requested character count " + n + " is less than zero.";
            throw new IllegalArgumentException(message.toString());
        }
    }
}
