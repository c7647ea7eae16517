/*
 * Robolectric tests of the key-value store behind NetworkClients, written through StoreAccess and
 * the write helpers. fresh opens a second store over the same file, so its map shows what actually
 * reached disk, while NetworkClients.of gives the store whose version counter and cached entry are
 * checked. The cases cover one version per write, key removal, a one-time move of values from
 * FlutterSharedPreferences, cached read errors, and a failing transform leaving data unchanged.
 */
package app.storage

import android.content.Context
import cache.CacheKey
import cache.CacheStore
import cache.CacheTask
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import network.CacheEntry
import network.ErrorResult
import network.ErrorResultWithState
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use builds a new StoreAccess or preferences handle over the same
     * application.
     */
    private val access get() = StoreAccess(context)
    private val legacy get() = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    // What a new store over the same file (a new process) reads.
    private suspend fun fresh() = NetworkClients.open(context).data().map

    @Test
    fun writesReachTheFileEachWithTheNextVersion(): Unit = runBlocking {
        writeDouble("d", access, 1.5)
        writeFlagged("b", access, true)
        writeLong("l", access, 7L)
        forwardStoreRequest(5, access, "s", "text")
        val store = NetworkClients.of(context)
        // Four writes leave both the counter and the cached entry's sequence at 4, one step per
        // write.
        assertEquals(4, store.coordinator.counter.value.get())
        assertEquals(4, (store.cache.value as CacheEntry).sequence)
        // Values keep their types on disk: Double, Boolean, Long and String.
        assertEquals(mapOf(CacheKey("d") to 1.5, CacheKey("b") to true, CacheKey("l") to 7L, CacheKey("s") to "text"), fresh())
    }

    @Test
    fun removeDropsNamedKeysAndNullClearsAll(): Unit = runBlocking {
        access.putValue("a", "1")
        access.putValue("b", "2")
        // Named keys that exist are dropped, and an absent one is skipped without error.
        access.remove(listOf("a", "absent"))
        assertEquals(mapOf(CacheKey("b") to "2"), fresh())
        val counter = NetworkClients.of(context).coordinator.counter.value
        val version = counter.get()
        access.remove(listOf("absent"))
        // Removing only absent keys must not advance the version.
        assertEquals(version, counter.get())
        // A null list clears every key.
        access.remove(null)
        assertEquals(emptyMap<CacheKey, Any>(), fresh())
    }

    @Test
    fun firstReadMovesLegacyValuesOnce(): Unit = runBlocking {
        // commit writes synchronously, so the legacy values are on disk before the store's first
        // read.
        legacy.edit().putString("flutter.token", "abc").putLong("flutter.count", 3L).commit()
        val store = NetworkClients.of(context)
        val moved = mapOf(CacheKey("flutter.token") to "abc", CacheKey("flutter.count") to 3L)
        assertEquals(moved, store.data().map)
        // The first read moves the values into the store and empties the legacy file.
        assertTrue(legacy.all.isEmpty())
        assertEquals(moved, fresh())
        legacy.edit().putBoolean("flutter.late", true).commit()
        // A value added to the legacy file later stays there, so the move happens only on the
        // first read.
        assertEquals(moved, store.data().map)
        assertEquals(true, legacy.all["flutter.late"])
    }

    @Test
    fun unreadableFileLeavesVersionedErrorAndIsReadAgain(): Unit = runBlocking {
        val file = NetworkClients.fileOf(context)
        // A directory at the store's file path makes the read fail with an IOException.
        file.mkdirs()
        val store = NetworkClients.of(context)
        assertTrue(runCatching { store.data() }.exceptionOrNull() is IOException)
        assertTrue(store.cache.value is ErrorResultWithState)
        // The failure is cached, yet once the directory is gone the next data() reads again and
        // finds an empty map.
        file.delete()
        assertEquals(emptyMap<CacheKey, Any>(), store.data().map)
    }

    @Test
    fun unparseableFileLeavesError(): Unit = runBlocking {
        // Text that is not JSON fails with JSONException and leaves an ErrorResult, not the
        // with-state kind.
        NetworkClients.fileOf(context).writeText("not json")
        val store = NetworkClients.of(context)
        assertTrue(runCatching { store.data() }.exceptionOrNull() is JSONException)
        assertTrue(store.cache.value is ErrorResult)
    }

    @Test
    fun failingTransformFailsItsCallerAndKeepsTheData(): Unit = runBlocking {
        access.putValue("a", "1")
        // Changes a to 2, yields so other work may run while the change is pending, then throws.
        val failing = object : suspend (CacheStore) -> Unit {
            override suspend fun invoke(store: CacheStore) {
                store.set(CacheKey("a"), "2")
                yield()
                error("boom")
            }
        }
        val store = NetworkClients.of(context)
        // The caller gets the "boom" failure, and both the live map and the file keep a as 1.
        assertEquals("boom", runCatching { store.execute(CacheTask(failing)) }.exceptionOrNull()?.message)
        assertEquals(mapOf(CacheKey("a") to "1"), store.data().map)
        assertEquals(mapOf(CacheKey("a") to "1"), fresh())
    }
}
