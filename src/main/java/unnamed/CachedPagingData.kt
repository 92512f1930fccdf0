package unnamed

import androidx.paging.PagingData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.runningReduce
import kotlinx.coroutines.flow.shareIn

/**
 * Caches the latest [PagingData] emitted by this [Flow] in [scope] and shares it with
 * all collectors, replaying the most recent one to new subscribers.
 */
fun <T : Any> Flow<PagingData<T>>.cachedIn(scope: CoroutineScope): Flow<PagingData<T>> {
    return cachedInWithTracker(scope, null)
}

fun <T : Any> Flow<PagingData<T>>.cachedInWithTracker(
    scope: CoroutineScope,
    tracker: CachedPagingTracker?
): Flow<PagingData<T>> {
    // Each newly cached value replaces the previous one, which is cancelled first
    val cached = mapLatest { CachedPagingData(scope, it) }
        .runningReduce { previous, next ->
            previous.cancel()
            next
        }
    return object : Flow<PagingData<T>> {
        override suspend fun collect(collector: FlowCollector<PagingData<T>>) {
            cached.collect(CachedPagingCollector(collector))
        }
    }
        .onStart { tracker?.recordStart(CachedPagingTracker.FlowType.PAGED_DATA_FLOW) }
        .onCompletion { tracker?.recordError(CachedPagingTracker.FlowType.PAGED_DATA_FLOW) }
        .shareIn(scope, SharingStarted.Lazily, replay = 1)
}
