package xyz.ralrilia.regulib

import android.content.ContentValues
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.concurrent.write

suspend inline fun <reified T> cachedFlowBody(
    cacheKey: String?,
    cache: FlowCache,
    itemsReceived: MutableList<T>,
    streamCompletedFlow: MutableStateFlow<Boolean>,
    sourceFlow: Flow<T>,
    newItemFlow: MutableSharedFlow<T>,
    collectionLock: Mutex
) {
    // a null key skips the cache read, and a failed read counts as a miss so the source is
    // collected instead
    val earlyReadItems = if (cacheKey == null) null else try {
        withContext(Dispatchers.IO) {
            cache.readListOfId<T>(cacheKey)
        }
    } catch (e: Exception) {
        Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
        null
    }
    // cached items are emitted before being added to itemsReceived, without taking collectionLock
    if (earlyReadItems != null) {
        for (item in earlyReadItems) {
            newItemFlow.emit(item)
        }
        itemsReceived.addAll(earlyReadItems)
        streamCompletedFlow.value = true
        return
    }
    // no early exit, we need to collect the items and cache them
    // completion is flagged when the source ends or fails, before the cache write, so a slow or
    // failed write never delays it
    sourceFlow.onCompletion { streamCompletedFlow.value = true }.collect { item ->
        collectionLock.withLock {
            itemsReceived.add(item)
            newItemFlow.emit(item)
        }
    }
    // if the key is null, we don't need to write to the cache
    if (cacheKey == null) return
    try {
        withContext(Dispatchers.IO) {
            // write() temporarily releases any read locks held by this thread
            cache.dbLock.write {
                cache.writableDatabase.use { db ->
                    val values = ContentValues().apply {
                        put("id", cacheKey)
                        put("data", Json.encodeToString(itemsReceived))
                    }
                    // CONFLICT_REPLACE overwrites any earlier row for the same id
                    db.insertWithOnConflict(
                        "cache_table",
                        null,
                        values,
                        android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }
        }
    } catch (e: Exception) {
        Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
    }
}
