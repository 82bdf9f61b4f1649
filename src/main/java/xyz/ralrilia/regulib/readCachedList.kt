package xyz.ralrilia.regulib

import kotlin.concurrent.withLock
import kotlinx.serialization.json.Json

/**
 * Attempts to read a cached list from the cache using the given id and the following columns:
 * - id: TEXT
 * - data: TEXT (JSON encoded list)
 * The table is located in the given FlowCache.
 * If the cache does not contain an entry for the given id, null is returned.
 * This method acquires a read lock on the FlowCache's database lock.
 */
internal inline fun <reified T> readCachedList(cache: FlowCache, id: String): List<T>? {
    val lock = cache.dbLock.readLock()

    // The read lock is held through the query and the decoding, so a writer cannot replace the row
    // partway through.
    lock.withLock {
        cache.readableDatabase.let {
            val cursor = it.query(
                "cache_table",
                arrayOf("data"),
                "id = ?",
                arrayOf(id),
                null,
                null,
                null
            )

            cursor.use {
                // This is false when no row matches the id, which gives null. Only the first
                // matching row is ever decoded.
                if (cursor.moveToFirst()) {
                    // an entry for this id exists, so decode and return it
                    return cursor.getString(cursor.getColumnIndex("data")).let { Json.decodeFromString(it) }
                } else {
                    return null
                }
            }
        }
    }
}
