package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

    /** The directory for the app's rebuildable caches (streaming cache). */
    public static java.io.File getCacheDirectory(android.content.Context context) {
        return context.getCacheDir();
    }
}
