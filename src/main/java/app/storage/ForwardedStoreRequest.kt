/*
 * Passes key and value to store.putValue; every mode takes the same call.
 */
package app.storage

suspend fun forwardStoreRequest(mode: Int, store: StoreAccess, key: String, value: String) {
    when (mode) {
        0 -> store.putValue(key, value)
        1 -> store.putValue(key, value)
        else -> store.putValue(key, value)
    }
}
