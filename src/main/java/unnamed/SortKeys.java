package unnamed;

import java.util.Locale;

/** Sort keys of library names. */
public final class SortKeys {
    private static final String[] ARTICLES = {"the ", "a ", "an "};

    /** The title without a leading article, so "The Wall" sorts under W. */
    public static String toSortTitle(String title) {
        if (title == null) return null;
        String lower = title.toLowerCase(Locale.ROOT);
        for (String article : ARTICLES) {
            if (lower.startsWith(article) && title.length() > article.length()) return title.substring(article.length()).trim();
        }
        return title;
    }
}
