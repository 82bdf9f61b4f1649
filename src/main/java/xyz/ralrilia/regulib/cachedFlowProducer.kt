package xyz.ralrilia.regulib

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Continue producing items for the flow. If the stream is already complete, all received items are sent.
 * Otherwise new items are forwarded while waiting for the stream to complete, then any received items that were not forwarded are sent.
 * newItemFlow must replay all its items to a new collector, so that the items forwarded live are a prefix of itemsReceived.
 */
suspend fun ProducerScope<Any?>.cachedFlowProducer(
    streamCompletedFlow: MutableStateFlow<Boolean>,
    itemsReceived: MutableList<Any?>, // all the items that have been received so far in the stream
    cache: FlowCache, // provides the scope the forwarding runs in
    newItemFlow: MutableSharedFlow<Any?>, // the flow new items are emitted on
) {
    // The producer may start before or after the stream has completed, so each case decides where
    // the items come from.
    if (!streamCompletedFlow.value) {
        val cacheUpdateCollectionBuffer = mutableListOf<Any?>()
        // This runs in the cache's scope so that cancelAndJoin can stop it. The join means the
        // buffer no longer changes once its size is read below.
        val job = cache.collectionCoroutineScope.launch {
            // this will wait for new items to be emitted, forward them and record them in the buffer
            newItemFlow.collect { newItem ->
                this@cachedFlowProducer.send(newItem)
                // An item is recorded only after send returns. If cancelled mid-send, the item is
                // not counted and is sent again from itemsReceived.
                cacheUpdateCollectionBuffer.add(newItem)
            }
        }
        // this lets us know when it's time to check the stream status
        streamCompletedFlow.waitForTrue()
        // we got the stream completion flag, pause, finish the current item, and continue
        job.cancelAndJoin()
        // if there's an item or two that aren't in the buffer, send them ourself
        // if the buffer holds at least as many items as itemsReceived, everything has been sent already
        if (cacheUpdateCollectionBuffer.size >= itemsReceived.size) return
        // find the new items that we haven't sent yet
        val newItems = itemsReceived.subList(cacheUpdateCollectionBuffer.size, itemsReceived.size)
        // The buffer size is where resending starts. With 5 received and 3 forwarded, items 3 and
        // 4 are sent.
        for (newItem in newItems) {
            channel.send(newItem)
        }
        return
    } else {
        // otherwise, just send all the items that we have received
        for (newItem in itemsReceived) { // send the items as they are
            // Nothing is forwarded live in this case, so every received item goes out in order.
            channel.send(newItem)
        }
        return
    }
}

internal suspend fun <T> FlowCache.produceCachedFlow(
    scope: ProducerScope<T>,
    newItemFlow: MutableSharedFlow<T>,
    streamCompletedFlow: MutableStateFlow<Boolean>,
    itemsReceived: List<T>
) {
    // while the source is still running, forward new items live; once it completes,
    // send whatever part of the received items the live collection did not cover

    if (!streamCompletedFlow.value) {
        // if the stream is not completed, we need to wait for it to complete and keep track of the received items
        val alreadySentItems = mutableListOf<T>()
        // Start collecting before waiting so items emitted in the meantime are forwarded live.
        val collectionJob = collectionCoroutineScope.launch {
            newItemFlow.collect(ChannelCollector(scope, alreadySentItems))
        }

        waitForTrue(streamCompletedFlow)
        // Join so alreadySentItems stops growing before its size is read.
        collectionJob.cancelAndJoin()

        // Live items are taken as a prefix of itemsReceived: with 3 sent of 5, only indices 3 and
        // 4 are sent below.
        if (alreadySentItems.size >= itemsReceived.size) {
            return // the stream has already sent all the items that were received
        } else {
            // send the rest of the items
            for (item in itemsReceived.subList(alreadySentItems.size, itemsReceived.size)) {
                scope.channel.send(item)
            }
        }
    } else {
        // if the stream is completed, we can just send all the items that were received
        for (item in itemsReceived) {
            scope.channel.send(item)
        }
    }
}
