/*
 * A MediatorLiveData that hands its suspending block to an Emitter and forwards every active and
 * inactive transition to it.
 */
package unnamed

import androidx.lifecycle.LiveDataScope
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

class CoroutineLiveData<T>(
    context: CoroutineContext,
    timeoutInMs: Long,
    block: suspend LiveDataScope<T>.() -> Unit
) : MediatorLiveData<T>() {
    // Runs the block while this live data is active; dropped once the block is done
    private var m: Emitter<T>? = null
    // Source currently feeding this live data
    private var n: SourceHandle? = null

    init {
        // The SupervisorJob is a child of the context's Job, if there is one, so cancelling that
        // job cancels the block, while a failing child does not cancel its siblings.
        val supervisorJob = SupervisorJob(context[Job])
        val scope = CoroutineScope(Dispatchers.Main.immediate + context + supervisorJob)
        // This completion callback clears m, after which onActive and onInactive no longer reach
        // any emitter.
        m = Emitter(this, block, timeoutInMs, scope) {
            m = null
        }
    }

    override fun onActive() {
        super.onActive()
        m?.onActive()
    }

    override fun onInactive() {
        super.onInactive()
        m?.onInactive()
    }

    internal suspend fun clearSource() {
        n?.dispose()
        n = null
    }
}
