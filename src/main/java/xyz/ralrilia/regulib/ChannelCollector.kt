/*
 * Forwards each item of a collected flow into a producer's channel and records it, so the producer
 * can count how many items the live stream already delivered.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelCollector<T>(
    private val scope: ProducerScope<T>,
    private val alreadyEmittedItems: MutableList<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        scope.channel.send(value)
        // Recording happens only after send returns, so an item whose send is cancelled stays
        // uncounted and cacheProducer resends it from itemsReceived.
        alreadyEmittedItems.add(value)
    }
}
