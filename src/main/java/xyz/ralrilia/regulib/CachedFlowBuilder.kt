package xyz.ralrilia.regulib

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Builds a flow that replays the items of a source flow through the cache.
 * @property cache The FlowCache instance to use for caching.
 * @property cacheKey The key to use for the cache.
 * @property flow The flow to cache.
 */
class CachedFlowBuilder(
    private val cache: FlowCache, private val cacheKey: String, private val flow: Flow<Any?>
) : (String) -> Flow<Any?> {
    override fun invoke(it: String): Flow<Any?> {
        val mutex = Mutex()
        val itemsReceived: MutableList<Any?> = mutableListOf()
        // Every item is replayed to each new collector, so the items it gets live are a prefix of
        // itemsReceived and the catch-up step below sends the rest.
        val newItemFlow = MutableSharedFlow<Any?>(replay = Int.MAX_VALUE)
        val streamCompletedFlow = MutableStateFlow(false)

        // Collection starts when the flow is built, in the cache's scope, whether or not the
        // returned flow is ever collected.
        cache.collectionCoroutineScope.launch {
            cacheReplayBlock(
                cacheKey = cacheKey,
                cache = cache,
                itemsReceived = itemsReceived,
                streamCompletedFlow = streamCompletedFlow,
                flow = flow,
                newItemFlow = newItemFlow,
                collectionLock = mutex
            )
        }

        val cachedFlow = channelFlow {
            // Once the source has completed, the stored list is replayed in full without a live
            // collector.
            if (streamCompletedFlow.value) {
                for (item in itemsReceived) {
                    channel.send(item)
                }
            } else {
                val alreadyEmittedItems = mutableListOf<Any?>()

                val localCollectJob =
                    cache.collectionCoroutineScope.launch {
                        newItemFlow.collect {
                            channel.send(it)
                            alreadyEmittedItems.add(it)
                        }
                    }

                waitForTrue(streamCompletedFlow)
                localCollectJob.cancelAndJoin() // no longer needed

                // Items sent after the collector was cancelled come from itemsReceived, skipping as
                // many as were already forwarded.
                if (alreadyEmittedItems.size < itemsReceived.size) {
                    // send the received items that the collector has not emitted yet
                    for (remainingItem in itemsReceived.subList(alreadyEmittedItems.size, itemsReceived.size)) {
                        channel.send(remainingItem)
                    }
                }
            }
        }

        cache.flowTypeMap[cachedFlow] = Any::class

        return cachedFlow
    }
}
