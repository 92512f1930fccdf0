/*
 * A SharingStarted strategy for shareIn or stateIn that starts the upstream when subscriptionCount
 * first goes above zero. It keeps the upstream running even after all subscribers leave.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow

internal class StartedLazily : SharingStarted {
    // Emits START once, on the first subscriber, and never stops
    override fun command(subscriptionCount: StateFlow<Int>): Flow<SharingCommand> = flow {
        // started is local to each collection of the command flow. Later counts, including a drop
        // to 0, emit nothing.
        var started = false
        subscriptionCount.collect { count ->
            if (count > 0 && !started) {
                started = true
                emit(SharingCommand.START)
            }
        }
    }

    override fun toString(): String = "SharingStarted.Lazily"
}
