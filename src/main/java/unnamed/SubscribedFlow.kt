/*
 * Wraps a SharedFlow so that each collection goes through a SubscriptionCollector holding the
 * transform, while the replay cache comes straight from upstream.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

class SubscribedFlow<T>(
    private val upstream: SharedFlow<T>,
    private val transform: suspend FlowCollector<T>.() -> Unit,
) : SharedFlow<T> {
    override val replayCache: List<T>
        get() = upstream.replayCache

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        upstream.collect(SubscriptionCollector(collector, transform))
    }
}
