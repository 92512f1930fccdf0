package unnamed;

import java.text.Normalizer;

/** Text helpers. */
public final class StringUtils {
    /** The text in Unicode composed form (NFC), so equal tags compare equal. */
    public static String normalize(String text) {
        return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFC);
    }
}
