package xyz.ralrilia.regulib

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Saves a cached list to the cache using the given id and the following columns:
 * - id: TEXT
 * - data: TEXT (JSON encoded list)
 * The table is located in the given FlowCache.
 * If the cache already contains an entry for the given id, it is overwritten.
 * This method acquires a write lock on the FlowCache's database lock.
 * It will release the read lock if it was held, and acquire the write lock.
 */
internal inline fun <reified T> writeCachedList(cache: FlowCache, id: String, data: List<T>) {
    val readLock = cache.dbLock.readLock()
    // A read lock cannot be upgraded, so lock() would block forever if this thread still held
    // reads. When this thread already holds the write lock, its reads are left alone.
    val readHoldCount = if (cache.dbLock.writeHoldCount == 0) cache.dbLock.readHoldCount else 0
    // unlock the read lock so we for sure don't run into a deadlock
    for (i in 0 until readHoldCount) {
        readLock.unlock()
    }

    // lock the database to ensure we don't get any reads while we're writing
    val writeLock = cache.dbLock.writeLock()
    writeLock.lock()
    try {
        // once all are unlocked, we can write to the cache
        cache.writableDatabase.use {
            val values = ContentValues().apply {
                put("id", id)
                put("data", Json.encodeToString(data))
            }
            // A row that conflicts on a key constraint is replaced rather than failing the insert.
            it.insertWithOnConflict("cache_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    } finally {
        // restore the read lock before giving up the write lock
        for (i in 0 until readHoldCount) {
            // The reads are taken back before the write lock is released, which is an allowed
            // downgrade. No other writer can slip in between.
            readLock.lock()
        }
        writeLock.unlock()
    }
}
