package app.storage

import android.content.Context
import cache.CacheKey
import cache.CacheStore
import network.DataTransform

// Moves the values of the legacy Flutter preferences into the store, then removes them there.
class LegacyPreferences(context: Context) : DataTransform<CacheStore> {
    private val legacy = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    override suspend fun shouldTransform(data: CacheStore) = legacy.all.isNotEmpty()

    override suspend fun transform(data: CacheStore): CacheStore {
        val store = data.copy()
        for ((name, value) in legacy.all) store.set(CacheKey(name), value)
        store.freeze()
        return store
    }

    override suspend fun cleanUp() {
        legacy.edit().clear().commit()
    }
}
