/*
 * Reads and writes the preference store as one JSON object. Each value is a string: a type letter
 * followed by the value's text. readFrom and writeTo use the same letters, so a written store
 * reads back with the same types.
 */
package app.storage

import cache.CacheKey
import cache.CacheStore
import network.Serializer
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream

// The store file: one JSON object whose values are strings led by a letter naming their type.
object StoreFormat : Serializer<CacheStore> {
    /**
     * An empty store, frozen like every store that readFrom returns.
     */
    override val defaultValue = CacheStore().apply { freeze() }

    override suspend fun readFrom(input: InputStream): CacheStore {
        val json = JSONObject(input.readBytes().decodeToString())
        val store = CacheStore()
        for (name in json.keys()) {
            val text = json.getString(name)
            val raw = text.substring(1)
            // Example: "l42" gives the Long 42 and "btrue" gives true. toBooleanStrict rejects
            // anything but "true" or "false". An unknown letter throws, and an empty string fails
            // earlier, in substring.
            store.set(CacheKey(name), when (text[0]) {
                'b' -> raw.toBooleanStrict()
                'i' -> raw.toInt()
                'l' -> raw.toLong()
                'f' -> raw.toFloat()
                'd' -> raw.toDouble()
                's' -> raw
                else -> error("Unknown type in \"$text\"")
            })
        }
        // Frozen before it is returned, so an edit has to work on a copy.
        store.freeze()
        return store
    }

    override suspend fun writeTo(data: CacheStore, output: OutputStream) {
        val json = JSONObject()
        for ((key, value) in data.map) {
            val type = when (value) {
                is Boolean -> 'b'
                is Int -> 'i'
                is Long -> 'l'
                is Float -> 'f'
                is Double -> 'd'
                is String -> 's'
                else -> error("Can't store ${value?.javaClass}")
            }
            // The value's toString text follows the letter, for example 1.5f becomes "f1.5", which
            // toFloat reads back.
            json.put(key.name, "$type$value")
        }
        output.write(json.toString().encodeToByteArray())
    }
}
