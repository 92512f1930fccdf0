/*
 * Adapts a downstream collector of PagingData so it can collect CachedPagingData, forwarding only
 * the wrapped pagingData of each value.
 */
package unnamed

import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector

class CachedPagingCollector<T : Any>(private val collector: FlowCollector<PagingData<T>>) : FlowCollector<CachedPagingData<T>> {
    override suspend fun emit(value: CachedPagingData<T>) {
        collector.emit(value.pagingData)
    }
}
