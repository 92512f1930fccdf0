package unnamed;

import android.os.StatFs;
import android.webkit.MimeTypeMap;
import java.util.Locale;
import java.util.List;
import java.io.File;
import android.content.Context;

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

    /** True when the file's extension names an audio or video type. */
    public static boolean isMediaFile(String path) {
        String mimeType = getMimeType(path);
        return mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video/"));
    }

    /** Bytes free to the app on the volume that holds the path. */
    public static long getFreeCapacity(String path) {
        return new StatFs(path).getAvailableBytes();
    }

    /** Size in bytes of the volume that holds the path. */
    public static long getTotalCapacity(String path) {
        return new StatFs(path).getTotalBytes();
    }

    /** The folder part of a path without its trailing slash, or null when the path has none. */
    public static String getDirectory(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? null : path.substring(0, slash);
    }

    /** The file name without its last extension. */
    public static String removeExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot <= 0 ? fileName : fileName.substring(0, dot);
    }

    /** The folder path a local file is listed under: its parent folder. */
    public static String resolveFolderPath(Context context, String parent) {
        return parent;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** The first existing file at the path below one of the roots (the path's own root stripped step by step), or null. */
    public static String findInRoots(String path, List<File> roots) {
        if (exists(path)) return path;
        String rest = path;
        while (rest.indexOf('/', 1) != -1) {
            rest = rest.substring(rest.indexOf('/', 1));
            for (File root : roots) {
                File file = new File(root, rest);
                if (file.exists()) return file.getPath();
            }
        }
        return null;
    }

    /** The name with the characters that file systems refuse replaced by '_'. */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** A mounted storage volume: its file system path. */
    public static final class Volume {
        public final String path;

        public Volume(String path) {
            this.path = path;
        }
    }

    /** The volume of a document-tree id ("primary" or a volume UUID), or null when none is mounted under it. */
    public static Volume getVolume(Context context, String uuid) {
        android.os.storage.StorageManager sm = context.getSystemService(android.os.storage.StorageManager.class);
        for (android.os.storage.StorageVolume v : sm.getStorageVolumes()) {
            boolean match = "primary".equals(uuid) ? v.isPrimary() : uuid.equals(v.getUuid());
            if (match && v.getDirectory() != null)
                return new Volume(v.getDirectory().getPath());
        }
        return null;
    }
}
