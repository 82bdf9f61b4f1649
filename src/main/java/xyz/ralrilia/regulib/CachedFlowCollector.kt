package xyz.ralrilia.regulib

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * This class is used to collect the results of a cached flow query.
 * It does this by wrapping all items provided to it in a lock to ensure concurrency and then emitting them to the newItemFlow.
 */
class CachedFlowCollector<T>(
        val collectionLock: Mutex,
        val itemsReceived: MutableList<T>,
        val newItemFlow: MutableSharedFlow<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Appending and emitting under one mutex keeps the list and the flow in the same order.
        // emit may suspend for slow subscribers while the lock is held.
        collectionLock.withLock {
            itemsReceived.add(value)
            newItemFlow.emit(value)
        }
    }
}
