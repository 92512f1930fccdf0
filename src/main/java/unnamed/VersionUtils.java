package unnamed;

import java.util.Comparator;

/** Dotted version numbers, as AirPlay receivers give theirs ("vs"). */
public final class VersionUtils {
    /** Compares part by part as numbers, a missing part counting 0: "320.20" < "320.100" < "321". */
    public static final Comparator<String> Order = (a, b) -> {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int difference = Long.compare(part(left, i), part(right, i));
            if (difference != 0)
                return difference;
        }
        return 0;
    };

    private static long part(String[] parts, int index) {
        if (index >= parts.length)
            return 0;
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
