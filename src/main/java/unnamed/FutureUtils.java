/*
 * Blocks on a future until it completes, retrying after each interrupt instead of giving up.
 */
package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class FutureUtils {

    public static <V> V getUninterruptibly(Future<V> future) throws ExecutionException {
        boolean interrupted = false;

        V result;
        try {
            while (true) {
                try {
                    result = future.get();
                    break;
                } catch (InterruptedException e) {
                    // Records the interrupt and keeps waiting; the finally block restores the
                    // flag, so callers still see it even if get throws.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }

        }

        return result;
    }
}
