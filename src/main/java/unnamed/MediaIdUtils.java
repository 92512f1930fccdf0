package unnamed;

/**
 * Media ids of the browse tree: the category path joined by '/', then '|' and the item's own id,
 * e.g. "__BY_ALBUM__/12|345" is song 345 of album 12.
 */
public final class MediaIdUtils {
    public static final String CATEGORY_SEPARATOR = "/";
    public static final String LEAF_SEPARATOR = "|";

    private MediaIdUtils() {}

    /** The category path of an id, e.g. ["__BY_ALBUM__", "12"]. */
    public static String[] getHierarchy(String mediaId) {
        int pos = mediaId.indexOf(LEAF_SEPARATOR);
        if (pos >= 0)
            mediaId = mediaId.substring(0, pos);
        return mediaId.split(CATEGORY_SEPARATOR);
    }

    /** The item id after '|', or null for a category id. */
    public static String extractMediaId(String mediaId) {
        int pos = mediaId.indexOf(LEAF_SEPARATOR);
        return pos >= 0 ? mediaId.substring(pos + LEAF_SEPARATOR.length()) : null;
    }
}
