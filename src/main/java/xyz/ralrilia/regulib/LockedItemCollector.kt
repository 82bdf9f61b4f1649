/*
 * Sinks upstream flow values into a caller-owned list and shared flow, with the caller's mutex
 * making each append and its rebroadcast one step.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// records each item and republishes it while holding the collection lock
internal class LockedItemCollector<T>(
    private val collectionLock: Mutex,
    private val itemsReceived: MutableList<T>,
    private val newItemFlow: MutableSharedFlow<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collectionLock.withLock {
            itemsReceived.add(value)
            // Because this runs inside the lock, a suspended emit keeps the mutex held.
            newItemFlow.emit(value)
        }
    }
}
