/*
 * Runs a CacheTask holding the Long under a CacheKey built from tag.
 */
package app.storage

import cache.CacheKey
import cache.CacheTask

suspend fun writeLong(tag: String, store: StoreAccess, amount: Long) {
    val key = CacheKey(tag)
    val client = NetworkClients.of(store.context)
    client.execute(CacheTask(LongBlock(key, amount)))
}
