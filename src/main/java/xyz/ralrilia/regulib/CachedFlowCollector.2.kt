package xyz.ralrilia.regulib

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

// forwards each item to the channel, then remembers it as already sent
internal class CachedFlowCollector<T>(
    private val scope: ProducerScope<T>,
    private val alreadyEmittedItems: MutableList<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Send first so the list records only items the channel accepted.
        scope.channel.send(value)
        alreadyEmittedItems.add(value)
    }
}
