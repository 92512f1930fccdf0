package unnamed;

import java.io.File;

/** File checks of the library import. */
public final class ArrayUtils2 {
    /** Whether the path is a file with content, so the import can read it. */
    public static boolean isValidFile(File file) {
        return file.isFile() && file.length() > 0;
    }
}
