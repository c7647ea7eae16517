package network

import kotlin.jvm.internal.Ref

// Bumps the shared version, writes the data and optionally refreshes the cache with it.
internal fun <T> versionedWriteBlock(
    version: Ref.IntRef,
    store: SessionEngine<T>,
    newData: T,
    updateCache: Boolean,
): suspend (WriteScope<T>) -> Unit = { scope ->
    version.element = store.coordinator.counter.value.incrementAndGet()
    scope.write(newData)
    if (updateCache) {
        // The entry carries the version just taken. Null data is cached with hash 0.
        store.cache.updateState(null, CacheEntry(newData, newData?.hashCode() ?: 0, version.element))
    }
}
