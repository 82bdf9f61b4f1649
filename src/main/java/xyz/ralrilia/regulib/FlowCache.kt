/*
 * Owns the SQLite file named FlowCache at version 1, together with the lock, coroutine scope and
 * type map that the cached-flow code shares through one instance. The scope's SupervisorJob keeps
 * one failing collection from cancelling the scope or the other collections.
 */
package xyz.ralrilia.regulib

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.reflect.KClass

/**
 * The SQLite cache behind the cached flows: cache_table holds one row for each cache key, the
 * key's items as a JSON list. Reads take dbLock's read lock and writes its write lock.
 */
class FlowCache(context: Context) : SQLiteOpenHelper(context, "FlowCache", null, 1) {
    /**
     * Several readers may hold the read lock together, while a writer waits until none do.
     */
    val dbLock = ReentrantReadWriteLock()

    // the scope that the collections of the source flows run in
    val collectionCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // the item type of each flow that CachedFlowBuilder has built
    val flowTypeMap = mutableMapOf<Flow<*>, KClass<*>>()

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database file does not exist yet. The primary key on id allows a
        // single row per key.
        db.execSQL("CREATE TABLE cache_table (id TEXT PRIMARY KEY, data TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
