/*
 * Reads a flow concurrency setting through systemProp and adds two operators that map or transform
 * upstream values, one through transformLatest and one through ChannelFlowTransform.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.transformLatest

val DEFAULT_CONCURRENCY = systemProp(
    "kotlinx.coroutines.flow.defaultConcurrency",
    16, 1, Int.MAX_VALUE
)

/**
 * Built on transformLatest, so a new upstream value cancels a transform still running for the
 * previous one.
 */
fun <T, R> Flow<T>.mapLatest(transform: suspend (T) -> R): Flow<R> =
    transformLatest { emit(transform(it)) }

fun <T, R> Flow<T>.transformFlowLatest(
    transform: suspend FlowCollector<R>.(T) -> Unit
): Flow<R> = ChannelFlowTransform(transform, this)
