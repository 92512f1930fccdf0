package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import android.content.Context;
import java.nio.file.Paths;

/** Storage helpers. */
public final class StorageLocator {
    /** Copies a file, replacing the target; false when it fails. */
    public static boolean copyFile(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            RouteLog.error("StorageLocator", "error copying " + from, e);
            return false;
        }
    }

    /** The folder AirSync clients read and write: the app's external files folder, else its internal one. */
    public static File getSyncDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /** The id of the file system that holds the path (its device number), else a hash of the path. */
    public static int getVolumeSerial(String path) {
        try {
            return ((Number) Files.getAttribute(Paths.get(path), "unix:dev")).intValue();
        } catch (Exception e) {
            return path.hashCode();
        }
    }
}
