package app.storage

import android.content.Context
import cache.CacheKey
import cache.CacheStore
import cache.CacheTask
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.withLock
import network.ActionBinding
import network.DataTransform
import network.PluginActionContinuation
import network.SessionEngine
import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// An edit that sets one value; CacheTask runs it on a copy of the store.
open class ValueBlock(val key: CacheKey, val value: Any) : suspend (CacheStore) -> Unit {
    override suspend fun invoke(store: CacheStore) = store.set(key, value)
}

class DoubleBlock(key: CacheKey, value: Double) : ValueBlock(key, value)
class FlaggedBlock(key: CacheKey, value: Boolean) : ValueBlock(key, value)
class LongBlock(key: CacheKey, value: Long) : ValueBlock(key, value)

class StoreAccess(val context: Context) {
    suspend fun putValue(key: String, value: String) {
        NetworkClients.of(context).execute(CacheTask(ValueBlock(CacheKey(key), value)))
    }

    // Removes the named keys (absent ones change nothing); null clears the whole store.
    suspend fun remove(keys: List<String>?) {
        NetworkClients.of(context).execute(CacheTask(PluginActionContinuation(keys, null, 1)))
    }
}

object NetworkClients {
    private val stores = HashMap<File, SessionEngine<CacheStore>>()

    // The process's one store over its file.
    @JvmStatic
    @Synchronized
    fun of(context: Context): SessionEngine<CacheStore> = stores.getOrPut(fileOf(context)) { open(context) }

    // A new store over the same file, as another process would have.
    fun open(context: Context): SessionEngine<CacheStore> =
        SessionEngine(fileOf(context), StoreFormat, listOf<DataTransform<CacheStore>>(LegacyPreferences(context)))

    fun fileOf(context: Context) = File(context.filesDir, "preferences.json")
}

// Runs one update and returns the new data.
suspend fun SessionEngine<CacheStore>.execute(task: CacheTask): CacheStore = lock.withLock {
    suspendCoroutineUninterceptedOrReturn { SessionEngine.`access$storeConfig`(this, ActionBinding(task, CompletableDeferred<CacheStore>(), cache.value, it.context), it) }
}

// The current data, read from the file (and migrated) the first time.
suspend fun SessionEngine<CacheStore>.data(): CacheStore = lock.withLock {
    suspendCoroutineUninterceptedOrReturn { SessionEngine.`access$registerStateFlow`(this, it) }
}
