/*
 * Forwards each item published on newItemFlow into the producer's channel, recording it in
 * alreadyEmittedItems only after send returns.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CacheProducerBody<T : Any>(
    private val newItemFlow: MutableSharedFlow<T>,
    private val producer: ProducerScope<T>,
    private val alreadyEmittedItems: MutableList<T>
) {
    suspend operator fun invoke() {
        newItemFlow.collect { item: T ->
            producer.channel.send(item)
            alreadyEmittedItems.add(item)
        }
    }
}
