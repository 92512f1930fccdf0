package unnamed;

/** File name helpers. */
public final class FileTypes {
    /** The text after the last dot of the file name, or "" when it has none. */
    public static String getExtension(String fileName) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
