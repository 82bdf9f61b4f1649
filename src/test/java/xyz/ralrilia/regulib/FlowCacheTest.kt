/*
 * Checks, on a Robolectric SQLite database, what the cached-flow helpers of this package are
 * expected to do. The cases cover storing and replaying by key, unparseable rows and null keys,
 * and the three read helpers under concurrency. The last cases check that built flows hand every
 * item to early and late collectors even when the source fails. body wraps one cachedFlowBody call
 * and returns what it recorded and emitted, so each case can compare both lists.
 */
package xyz.ralrilia.regulib

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class FlowCacheTest {
    /**
     * The tests assume cache_table starts empty in each test.
     */
    private val cache = FlowCache(RuntimeEnvironment.getApplication())

    private fun rows(): Map<String, String> =
        cache.readableDatabase.rawQuery("SELECT id, data FROM cache_table", null).use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
        }

    // runs cachedFlowBody, giving what it put into itemsReceived and what it emitted on newItemFlow
    private suspend fun body(key: String?, source: Flow<String>): Pair<List<String>, List<String>> = coroutineScope {
        val itemsReceived = mutableListOf<String>()
        val emitted = mutableListOf<String>()
        // With no replay, an emission reaches only subscribers that are already collecting.
        val newItemFlow = MutableSharedFlow<String>()
        val completed = MutableStateFlow(false)
        // UNDISPATCHED runs the listener up to its subscription before cachedFlowBody starts, so
        // no emission is missed.
        val listener = launch(start = CoroutineStart.UNDISPATCHED) { newItemFlow.collect { emitted += it } }
        cachedFlowBody(key, cache, itemsReceived, completed, source, newItemFlow, Mutex())
        // Collecting a shared flow never ends, so the listener is cancelled to let coroutineScope
        // return.
        listener.cancel()
        assertEquals(true, completed.value)
        itemsReceived to emitted
    }

    @Test
    fun cachedFlowBodyCollectsAndStoresThenReplaysWithoutCollecting() = runBlocking {
        assertEquals(listOf("a", "b") to listOf("a", "b"), body("k", flowOf("a", "b")))
        assertEquals(mapOf("k" to """["a","b"]"""), rows())
        // A source that fails if collected proves that the second call replays the stored row.
        assertEquals(listOf("a", "b") to listOf("a", "b"), body("k", flow { fail("source collected on a hit") }))
    }

    @Test
    fun cachedFlowBodyOverwritesUnreadableRowAndLeavesNullKeyUnstored() = runBlocking {
        cache.writableDatabase.execSQL("INSERT INTO cache_table (id, data) VALUES (?, ?)", arrayOf("k", "not json"))
        // An unparseable row is expected to be treated as a miss and replaced by the new items.
        assertEquals(listOf("c") to listOf("c"), body("k", flowOf("c")))
        // A null key still collects and emits but stores nothing, as the row check below confirms.
        assertEquals(listOf("d") to listOf("d"), body(null, flowOf("d")))
        assertEquals(mapOf("k" to """["c"]"""), rows())
    }

    @Test
    fun readCachedItemsGivesStoredListOrNull() {
        cache.writableDatabase.execSQL("INSERT INTO cache_table (id, data) VALUES (?, ?)", arrayOf("n", "[1,2]"))
        assertEquals(listOf(1, 2), ReadCachedItems(cache, "n").read<Int>())
        // A key without a row is expected to give null, not an empty list.
        assertNull(ReadCachedItems(cache, "missing").read<Int>())
    }

    @Test
    fun concurrentReadsKeepTheSharedDatabaseOpen() = runBlocking {
        cache.writableDatabase.execSQL("INSERT INTO cache_table (id, data) VALUES (?, ?)", arrayOf("n", "[1,2]"))
        // Runs 300 reads on Dispatchers.IO threads, 100 per helper by i % 3, all on the one shared
        // database; a read that closed it under the others would make theirs fail.
        val reads = List(300) { i ->
            async(Dispatchers.IO) {
                when (i % 3) {
                    0 -> ReadCachedItems(cache, "n").read<Int>()
                    1 -> readCachedList<Int>(cache, "n")
                    else -> cache.readListOfId<Int>("n")
                }
            }
        }
        reads.forEach { assertEquals(listOf(1, 2), it.await()) }
    }

    @Test
    fun cachedFlowBuilderHandsAllItemsToLiveAndLateCollectors() = runBlocking {
        val started = CompletableDeferred<Unit>()
        val gate = CompletableDeferred<Unit>()
        val built = CachedFlowBuilder(cache, "b", flow { emit(0); started.complete(Unit); gate.await(); emit(1); emit(2) })("numbers")
        started.await() // 0 is received before any collector subscribes
        val live = async(Dispatchers.Default) { built.toList() }
        delay(500) // lets the live collector subscribe before the source emits again
        gate.complete(Unit)
        // The live collector must still get 0, which was emitted before it subscribed, as well as
        // 1 and 2.
        assertEquals(listOf(0, 1, 2), live.await())
        // A collector arriving after the source has finished gets the same three items.
        assertEquals(listOf(0, 1, 2), built.toList())
    }

    @Test
    fun failingSourceStillEndsTheWaitingCollectors() = runBlocking {
        val completed = MutableStateFlow(false)
        val failing = flow { emit("a"); throw IOException("source failed") }
        val failure = runCatching { cachedFlowBody("f", cache, mutableListOf(), completed, failing, MutableSharedFlow(), Mutex()) }
        // The source's exception is expected to come out of cachedFlowBody.
        assertTrue(failure.exceptionOrNull() is IOException)
        // Yet completed is still set, so anything waiting on it is released.
        assertEquals(true, completed.value)
        val built = CachedFlowBuilder(cache, "g", flow { emit(1); throw IOException("source failed") })("failing")
        // withTimeout turns a hang into a failure. The collector is expected to get the item sent
        // before the failure and then end normally.
        assertEquals(listOf(1), withTimeout(5000) { built.toList() })
    }
}
