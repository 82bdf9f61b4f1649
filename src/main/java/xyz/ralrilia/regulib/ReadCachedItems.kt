/*
 * Reads the row whose id matches from the cache database's cache_table and decodes its data column
 * as a JSON list of T, holding the read side of the cache's database lock throughout.
 */
package xyz.ralrilia.regulib

import kotlin.concurrent.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * A utility class that reads items from the database cache
 */
class ReadCachedItems(val cache: FlowCache, val id: String) {
    inline fun <reified T> read(): List<T>? {
        cache.dbLock.readLock().withLock {
            return cache.readableDatabase.let { database ->
                val query = database.query(
                    "cache_table", arrayOf("data"), "id = ?", arrayOf(id),
                    null, null, null
                )
                // use closes the cursor on every path, and a missing row makes read return null.
                query.use { cursor ->
                    if (!cursor.moveToFirst()) return@use null

                    val jsonData = cursor.getString(cursor.getColumnIndex("data"))!!
                    val serializer: KSerializer<T> = Json.serializersModule.serializer()
                    // The nullable list serializer turns a stored JSON null into a null result
                    // instead of failing.
                    return@use Json.decodeFromString(
                        ListSerializer(serializer).nullable, // allow nulls
                        jsonData
                    )
                }
            }
        }
    }
}
