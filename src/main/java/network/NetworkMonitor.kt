package network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

sealed class NetworkMessage
class AddListener(val key: Any?, val callback: (Network?) -> Unit) : NetworkMessage()
class GetNetwork(val result: CompletableDeferred<Network>) : NetworkMessage()
class RemoveListener(val key: Any?) : NetworkMessage()
class NetworkAvailable(val network: Network) : NetworkMessage()
class NetworkChanged(val network: Network) : NetworkMessage()
class NetworkLost(val network: Network) : NetworkMessage()

object NetworkListenerKeys {
    val DEFAULT = Any()
}

// The system's events about the best-matching network, passed on to the monitor's actor.
object DefaultNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = NetworkMonitor.send(NetworkAvailable(network))

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
        NetworkMonitor.send(NetworkChanged(network))

    override fun onLost(network: Network) = NetworkMonitor.send(NetworkLost(network))
}

// One actor (networkActorBody) owns the listeners and the current network. It runs unconfined:
// each message is handled in the sender's thread, one at a time.
object NetworkMonitor {
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    val request: NetworkRequest by lazy { NetworkRequest.Builder().build() }
    var requestFailed = false

    // The actor's parent: an error in the actor (a get with no listener) ends both, and the next
    // message goes to a new actor. The error goes to get()'s caller, not to the thread.
    private var job = Job()
    private var actor = newActor(job)

    @OptIn(ObsoleteCoroutinesApi::class)
    private fun newActor(parent: Job): SendChannel<NetworkMessage> =
        CoroutineScope(parent + Dispatchers.Unconfined + CoroutineExceptionHandler { _, _ -> })
            .actor(capacity = Channel.UNLIMITED, block = networkActorBody())

    @Synchronized
    private fun live(): Pair<Job, SendChannel<NetworkMessage>> {
        if (!job.isActive) {
            job = Job()
            actor = newActor(job)
        }
        return job to actor
    }

    internal fun send(message: NetworkMessage) {
        live().second.trySend(message)
    }

    fun start(listener: (Network?) -> Unit) = send(AddListener(NetworkListenerKeys.DEFAULT, listener))

    // The current network, else the next one to become available. Fails with the actor's error.
    suspend fun get(): Network {
        val (job, actor) = live()
        val result = CompletableDeferred<Network>()
        val failure = job.invokeOnCompletion { cause -> cause?.let(result::completeExceptionally) }
        try {
            actor.send(GetNetwork(result))
            return result.await()
        } finally {
            failure.dispose()
        }
    }

    fun stop() = send(RemoveListener(NetworkListenerKeys.DEFAULT))
}
