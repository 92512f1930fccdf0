/*
 * Offers several named close helpers that all route to closeQuietly, which ignores null and logs
 * any exception from close instead of throwing. Random index orders come from one shared Random.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Random;

/**
 * Closing without throwing (streams, cursors, databases, descriptors, responses), and random orders of indexes.
 */
public class IoUtils {
    /**
     * One generator serves every call.
     */
    private static final Random random = new Random();

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception e) {
            // Close failures are logged as warnings and swallowed, so callers never see an
            // exception from closing.
            RouteLog.warn("IoUtils", "close error", e);
        }
    }

    public static void close(Cursor cursor) {
        closeQuietly(cursor);
    }

    public static void closeCursor(Cursor cursor) {
        closeQuietly(cursor);
    }

    public static void closeDatabase(SQLiteDatabase database) {
        closeQuietly(database);
    }

    public static void closeStream(InputStream stream) {
        closeQuietly(stream);
    }

    public static void closeDescriptorQuietly(ParcelFileDescriptor descriptor) {
        closeQuietly(descriptor);
    }

    /**
     * The numbers 0 .. count-1 in a random order (Fisher-Yates).
     */
    public static int[] randomPermutation(int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++)
            indexes[i] = i;
        // Walks from the last index down to 1, swapping each with a random index from 0 to i. For
        // count 3, i=2 picks j from 0..2, then i=1 picks from 0..1; counts of 0 or 1 skip the
        // loop.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = indexes[i];
            indexes[i] = indexes[j];
            indexes[j] = swap;
        }
        return indexes;
    }

    /**
     * Same result as randomPermutation.
     */
    public static int[] shuffledIndices(int count) {
        return randomPermutation(count);
    }
}
