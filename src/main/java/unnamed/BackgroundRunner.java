package unnamed;

import kotlin.jvm.functions.Function0;

/** Runs a piece of work on a background thread. */
public final class BackgroundRunner {
    public static void run(final Function0<?> work) {
        new Thread(work::invoke, "BackgroundRunner").start();
    }
}
