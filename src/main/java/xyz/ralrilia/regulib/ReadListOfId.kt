/*
 * Looks up a cached row by id and decodes its stored JSON text as a nullable list of T, all under
 * the cache's read lock.
 */
package xyz.ralrilia.regulib

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

@PublishedApi
internal inline fun <reified T> FlowCache.readListOfId(id: String): List<T>? {
    // lock the db for reading
    val readLock = dbLock.readLock()
    // Locked before the try, so the finally unlock runs only after the lock is acquired.
    readLock.lock()
    try {
        this.readableDatabase.let { db ->
            db.query("cache_table", arrayOf("data"), "id = ?", arrayOf(id), null, null, null)
                .use { cursor ->
                    if (cursor.moveToFirst()) {
                        val data = cursor.getString(cursor.getColumnIndex("data"))
                        // A stored JSON null decodes to null, the same result as a missing row.
                        return Json.decodeFromString(ListSerializer(Json.serializersModule.serializer<T>()).nullable, data)
                    } else {
                        return null
                    }
                }
        }
    } finally {
        readLock.unlock()
    }
}
