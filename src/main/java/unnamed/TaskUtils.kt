package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/** Runs a screen's small steps on a given executor, or later on the main thread. */
object TaskUtils {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun runOn(executor: Executor, block: () -> Unit) = executor.execute(block)

    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }
}
