package unnamed;

import android.os.StatFs;
import android.webkit.MimeTypeMap;
import java.util.Locale;

/** File name helpers. */
public final class FileTypes {
    /** The text after the last dot of the file name, or "" when it has none. */
    public static String getExtension(String fileName) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    /** The MIME type of the file name's extension, or null when it is unknown. */
    public static String getMimeType(String fileName) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileName).toLowerCase(Locale.ROOT));
    }

    /** Bytes free to the app on the volume that holds the path. */
    public static long getFreeCapacity(String path) {
        return new StatFs(path).getAvailableBytes();
    }

    /** Size in bytes of the volume that holds the path. */
    public static long getTotalCapacity(String path) {
        return new StatFs(path).getTotalBytes();
    }
}
