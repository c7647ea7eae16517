package network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred

sealed class NetworkMessage
class AddListener(val key: Any?, val callback: (Network?) -> Unit) : NetworkMessage()
class GetNetwork(val result: CompletableDeferred<Network>) : NetworkMessage()
object RemoveListener : NetworkMessage()
class NetworkAvailable(val network: Network) : NetworkMessage()
class NetworkChanged(val network: Network) : NetworkMessage()
class NetworkLost(val network: Network) : NetworkMessage()

object NetworkListenerKeys {
    val DEFAULT = Any()
}

object DefaultNetworkCallback : ConnectivityManager.NetworkCallback()

object NetworkMonitor {
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    val request: NetworkRequest by lazy { NetworkRequest.Builder().build() }
    var requestFailed = false

    fun start(listener: (Network?) -> Unit) {}
    suspend fun get(): Network = TODO()
    fun stop() {}
}
