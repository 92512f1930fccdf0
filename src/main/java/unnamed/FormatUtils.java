package unnamed;

import java.util.Locale;

/**
 * File sizes as the lists show them: "512 B", "1.5 KB", "3.2 MB", "1.1 GB" (1 KB = 1024 bytes).
 */
public class FormatUtils {
    public static String formatSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        final String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    public static String formatFileSize(long bytes) {
        return formatSize(bytes);
    }
}
