package xyz.ralrilia.regulib

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal suspend fun <T> ProducerScope<T>.cacheProducer(
    streamCompletedFlow: MutableStateFlow<Boolean>,
    itemsReceived: MutableList<T>,
    cache: FlowCache,
    newItemFlow: MutableSharedFlow<T>,
) {
    if (!streamCompletedFlow.value) {
        // live stream is not yet complete, collect on the "scope" so that we can receive all items until the stream is complete
        val alreadyEmittedItems = mutableListOf<T>()
        val liveStreamJob = cache.collectionCoroutineScope.launch {
            newItemFlow.collect(ChannelCollector(this@cacheProducer, alreadyEmittedItems))
        }

        // Wait for any updates to the "streamCompleted" flag
        waitForTrue(streamCompletedFlow)

        // After the join, alreadyEmittedItems can no longer grow, so the count check below is
        // stable.
        liveStreamJob.cancelAndJoin() // wait for the job to finish such that the flow doesn't emit any more items

        // Assumes live items arrive in the same order as itemsReceived, so the first
        // alreadyEmittedItems.size entries were already sent.
        if (alreadyEmittedItems.size >= itemsReceived.size) {
            // we got all items we had (and maybe more) during the live stream, we can return
            return
        } else {
            // With 5 received and 3 emitted live, this sends items at indices 3 and 4.
            for (unemittedItem in itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size)) {
                channel.send(unemittedItem) // we received some items that we didn't emit during the live stream, emit them
            }
        }
    } else {
        // live stream is complete, we can reproduce the items from memory
        for (item in itemsReceived) {
            channel.send(item)
        }
    }
}
