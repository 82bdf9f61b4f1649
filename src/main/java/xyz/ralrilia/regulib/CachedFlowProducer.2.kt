package xyz.ralrilia.regulib

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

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
            newItemFlow.collect(CachedFlowCollector(scope, alreadySentItems))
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
