package app.storage

import android.content.Context
import cache.CacheKey
import cache.CacheTask
import network.SessionEngine

class DoubleBlock(val key: CacheKey, val value: Double)
class FlaggedBlock(val key: CacheKey, val value: Boolean)
class LongBlock(val key: CacheKey, val value: Long)

class StoreAccess(val context: Context) {
    suspend fun putValue(key: String, value: String) {}
}

object NetworkClients {
    @JvmStatic
    fun of(context: Context): SessionEngine<Any?> = TODO()
}

suspend fun SessionEngine<Any?>.execute(task: CacheTask): Any? = TODO()
