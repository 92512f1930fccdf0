package unnamed;

/**
 * Media ids of the browse tree: the category path joined by '/', then '|' and the item's own id,
 * e.g. "__BY_ALBUM__/12|345" is song 345 of album 12.
 */
public final class MediaIdUtils {
    public static final String CATEGORY_SEPARATOR = "/";
    public static final String LEAF_SEPARATOR = "|";
    public static final String DELIMITER = CATEGORY_SEPARATOR;
    public static final String BY_ALBUM = "__BY_ALBUM__";
    public static final String BY_ARTIST = "__BY_ARTIST__";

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

    /** A category id below the section, e.g. build("__FOLDERS__", "7") is "__FOLDERS__/7". */
    public static String build(String section, String id) {
        return section + CATEGORY_SEPARATOR + id;
    }

    /** The id of an item below the category path, e.g. join("345", "__BY_ALBUM__", "12") is "__BY_ALBUM__/12|345". */
    public static String join(String mediaId, String... hierarchy) {
        return String.join(CATEGORY_SEPARATOR, hierarchy) + LEAF_SEPARATOR + mediaId;
    }

    /** The part of the category path after the section, or null for a bare section. */
    public static String getPayload(String mediaId) {
        String[] hierarchy = getHierarchy(mediaId);
        return hierarchy.length > 1 ? hierarchy[1] : null;
    }
}
