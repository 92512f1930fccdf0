package unnamed;

/**
 * The app's own decoder of the strings it hides from a reader (the radio directory's address and partner id).
 * It is not written: the hidden strings stay hidden, decode answers null, and settings give those values.
 */
public final class EncodedStrings {
    private EncodedStrings() {
    }

    public static String decode(String encoded) {
        return null;
    }
}
