package unnamed;

/** Splits a leading article off a title, so that lists sort by the words that follow it. */
public final class TitleUtils {
    private static final String[] PREFIXES = { "The ", "A ", "An " };

    /** On a split, parts[0] is the article and parts[1] the rest of the title. */
    public static boolean splitTitlePrefix(String title, String[] parts) {
        if (title == null) return false;
        for (String prefix : PREFIXES) {
            if (title.length() > prefix.length() && title.regionMatches(true, 0, prefix, 0, prefix.length())) {
                parts[0] = title.substring(0, prefix.length() - 1);
                parts[1] = title.substring(prefix.length()).trim();
                return true;
            }
        }
        return false;
    }
}
