package unnamed;

import java.util.List;
import java.util.ArrayList;
import java.io.InputStream;
import android.content.Context;
import android.content.UriPermission;
import android.os.Environment;
import android.provider.DocumentsContract;
import androidx.documentfile.provider.DocumentFile;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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

    /** The directory for the app's rebuildable caches (streaming cache). */
    public static java.io.File getCacheDirectory(android.content.Context context) {
        return context.getCacheDir();
    }

    /**
     * The app's storage folder, which AirSync clients read and write and where logs go: the one chosen in the
     * settings (setStorageDir), else the app's external files folder, else its internal one.
     */
    public static File getSyncDirectory(Context context) {
        String chosen = AppPreferences.getString(context, "StorageDir", null);
        if (chosen != null)
            return new File(chosen);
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

    /** The folder downloads are kept in: the app's external cache folder, else its internal one. */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    /** The app's private data folder. */
    public static File getDataDir(Context context) {
        return context.getFilesDir();
    }

    /** The folder of the app's databases. */
    public static File getDatabaseDir(Context context) {
        return context.getDatabasePath("x").getParentFile();
    }

    /** The app's files folder on every mounted volume. */
    public static File[] getFilesDirs(Context context) {
        ArrayList<File> dirs = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) if (dir != null) dirs.add(dir);
        return dirs.toArray(new File[0]);
    }

    /** The root of the volume that holds the app's files folder (the part before "/Android/"). */
    public static File getVolumeRoot(Context context, File filesDir) {
        String path = filesDir.getPath();
        int i = path.indexOf("/Android/");
        return i == -1 ? filesDir : new File(path.substring(0, i));
    }

    /** The roots of every mounted volume. */
    public static List<File> getStorageRoots(Context context) {
        ArrayList<File> roots = new ArrayList<>();
        for (File dir : getFilesDirs(context)) roots.add(getVolumeRoot(context, dir));
        return roots;
    }

    public static List<File> getStorageDirs(Context context) {
        return getStorageRoots(context);
    }

    /** Writes the stream to the file, replacing it; false when it fails. */
    public static boolean copyToFile(InputStream in, File to) {
        try {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            RouteLog.error("StorageLocator", "error writing " + to, e);
            return false;
        }
    }

    /** The name with the characters that file systems refuse replaced by '_'. */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** Deletes the file at the path; true when it is gone. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete() || !file.exists();
    }

    /** Chooses the app's storage folder (a volume's files folder). */
    public static void setStorageDir(Context context, File dir) {
        AppPreferences.putString(context, "StorageDir", dir.getPath());
    }

    /** The stream's whole text (UTF-8); closes it. */
    public static String readString(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * The file as a document of a storage tree that the user granted (the folder picker's answer when a file on a
     * removable volume can't be deleted directly), or null. The storage provider names documents "volume:path".
     */
    public static DocumentFile getDocumentFile(Context context, File file) {
        for (File root : getStorageRoots(context)) {
            if (!file.getPath().startsWith(root.getPath() + "/")) continue;
            String volume = Environment.isExternalStorageEmulated(root) ? "primary" : root.getName();
            String documentId = volume + ":" + file.getPath().substring(root.getPath().length() + 1);
            for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                String treeId = DocumentsContract.getTreeDocumentId(permission.getUri());
                if (documentId.startsWith(treeId.endsWith(":") ? treeId : treeId + "/"))
                    return DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(permission.getUri(), documentId));
            }
        }
        return null;
    }
}
