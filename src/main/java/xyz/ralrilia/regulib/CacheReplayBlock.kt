package xyz.ralrilia.regulib

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal suspend inline fun <reified T> cacheReplayBlock(
    cacheKey: String?,
    cache: FlowCache,
    itemsReceived: MutableList<T>,
    streamCompletedFlow: MutableStateFlow<Boolean>,
    flow: Flow<T>,
    newItemFlow: MutableSharedFlow<T>,
    collectionLock: Mutex
) {
    // A null cacheKey skips the cache entirely: no read here and no write after the live stream.
    val deserializedItems: List<T>? = if (cacheKey == null) {
        null
    } else {
        try {
            withContext(Dispatchers.IO) {
                readCachedList<T>(cache, cacheKey)
            }
        } catch (e: Exception) {
            // A failed read is treated like a miss, so the stream runs live and its result
            // overwrites the entry.
            Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)

            null
        }
    }

    if (deserializedItems == null) {
        // Cache miss or miscellaneous failure, do live stream

        // Set when the source ends, before the cache write so waiting producers finish without
        // waiting on disk IO, and also when it fails.
        flow.onCompletion { streamCompletedFlow.value = true }.collect(
            CachedFlowCollector(
                collectionLock = collectionLock,
                itemsReceived = itemsReceived,
                newItemFlow = newItemFlow
            )
        )

        if (cacheKey != null) {
            try {
                withContext(Dispatchers.IO) {
                    writeCachedList(cache, cacheKey, itemsReceived)
                }
            } catch (e: Exception) {
                // A failed write is only logged, because collectors already have every item.
                Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
            }
        }

        return
    }

    // Cache hit, turn into flows and then replay

    for (cachedItem in deserializedItems) {
        newItemFlow.emit(cachedItem)
    }

    // Added only after every emit, so a producer watching newItemFlow sees at least as many items
    // as itemsReceived holds.
    itemsReceived += deserializedItems
    streamCompletedFlow.value = true
}
