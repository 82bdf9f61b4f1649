/*
 * Fills a shared item stream, either by replaying a JSON list stored in SQLite under cacheKey or
 * by collecting the live flow and then saving what it received. Items go to newItemFlow for
 * subscribers and into itemsReceived as a running record. streamCompletedFlow becomes true once no
 * more items will arrive. Database work runs on the IO dispatcher, under cache.dbLock's read lock
 * for the lookup and its write lock for the store.
 */
package xyz.ralrilia.regulib

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.concurrent.read
import kotlin.concurrent.write

internal class CacheFlowBody<T : Any>(
    private val cacheKey: String?,
    private val cache: FlowCache,
    private val itemsReceived: MutableList<T>,
    private val streamCompletedFlow: MutableStateFlow<Boolean>,
    private val flow: Flow<T>,
    private val newItemFlow: MutableSharedFlow<T>,
    private val collectionLock: Mutex,
    private val itemSerializer: KSerializer<T>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A null cacheKey skips the lookup, so the live flow is used. Any exception during the
        // query or the decoding also becomes null and falls through to the live path.
        val cachedValue: List<T>? = try {
            cacheKey?.let { key ->
                withContext(Dispatchers.IO) {
                    cache.dbLock.read {
                        cache.readableDatabase.let { database ->
                            database.query("cache_table", arrayOf("data"), "id = ?", arrayOf(key), null, null, null)
                                .use { cursor ->
                                    if (cursor.moveToFirst()) {
                                        // The single row holds the whole list as one JSON array,
                                        // decoded with the same list serializer that the write
                                        // below uses.
                                        Json.decodeFromString(ListSerializer(itemSerializer), cursor.getString(0))
                                    } else {
                                        null
                                    }
                                }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("FlowCache", "Failed to read cached items for key $cacheKey, reproducing cache", e)
            null
        }

        if (cachedValue == null) {
            // Use the live flow - emit items immediately and store temporarily
            // completion is flagged when the flow ends, and also when it fails
            flow.onCompletion { streamCompletedFlow.value = true }.collect { item: T ->
                collectionLock.withLock {
                    // Appending and emitting together under collectionLock keeps itemsReceived and
                    // the emitted sequence in step for anything else that takes the lock.
                    itemsReceived.add(item)
                    newItemFlow.emit(item)
                }
            }

            // write cache - now the stream is completed so we can save the full list
            // Reached only if collect finishes without throwing; a failing flow stores nothing.
            cacheKey?.let { actualCacheKey ->
                try {
                    withContext(Dispatchers.IO) {
                        cache.dbLock.write {
                            cache.writableDatabase.use { database ->
                                val values = ContentValues()
                                values.put("id", actualCacheKey)
                                values.put("data", Json.encodeToString(ListSerializer(itemSerializer), itemsReceived))
                                // CONFLICT_REPLACE overwrites an earlier row with the same id, so
                                // each key holds at most one stored list.
                                database.insertWithOnConflict("cache_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("FlowCache", "Failed to write cached items for key $cacheKey", e)
                }
            }
        } else {
            // Cache hit - emit cached items immediately
            for (item in cachedValue) {
                newItemFlow.emit(item)
            }
            itemsReceived.addAll(cachedValue)
            // Completion is flagged right after the replay, because a stored list is already the
            // full result of an earlier run.
            streamCompletedFlow.value = true
        }
    }
}
