/*
 * Keeps one system network callback shared by any number of listeners, using an actor whose
 * message loop is the only place the listener map, the current network and the pending lookups
 * change. The first AddListener registers the callback, using an API chosen by SDK level, and the
 * RemoveListener that empties the map unregisters it. NetworkAvailable, NetworkChanged and
 * NetworkLost messages update the current network and notify every listener. GetNetwork requests
 * made before any network is known wait in a pending list. A separate helper folds data through a
 * list of transforms and collects a clean-up step for each transform it applies.
 */
package network

import android.net.Network
import android.os.Build
import kotlinx.coroutines.channels.ActorScope
import network.AddListener
import network.DefaultNetworkCallback
import network.GetNetwork
import network.NetworkAvailable
import network.NetworkChanged
import network.NetworkListenerKeys
import network.NetworkLost
import network.NetworkMessage
import network.NetworkMonitor
import network.RemoveListener
import app.runtime.ConfigManager

// Runs each transform whose check passes over the data, collecting its clean-up step.
internal fun <T> transformBlock(
    transforms: List<DataTransform<T>>,
    cleanUps: ArrayList<suspend () -> Unit>,
): suspend (T) -> T = { startingData ->
    transforms.fold(startingData) { data, transform ->
        if (transform.shouldTransform(data)) {
            // The clean-up is queued before the transform runs, so it is recorded even if
            // transform throws. The list fills when the returned block runs, not when
            // transformBlock is called.
            cleanUps.add { transform.cleanUp() }
            transform.transform(data)
        } else {
            // A transform whose check fails passes the data on unchanged and adds no clean-up.
            // With three transforms where only the second applies, one clean-up is collected.
            data
        }
    }
}

// Serializes listener and network-state messages so that one shared callback serves all listeners.
internal fun networkActorBody(): suspend ActorScope<NetworkMessage>.() -> Unit = {
    val listeners = LinkedHashMap<Any?, (Network?) -> Unit>()
    var current: Network? = null
    val pending = ArrayList<GetNetwork>()
    for (message in channel) {
        // The actor handles one message at a time, so listeners, current and pending need no
        // locking.
        when (message) {
            is AddListener -> {
                // The system callback is registered only when the first listener arrives.
                if (listeners.isEmpty()) {
                    val handler = NetworkMonitor.handler
                    val request = NetworkMonitor.request
                    val sdk = Build.VERSION.SDK_INT
                    when {
                        sdk >= 31 -> ConfigManager.getConnectivityManager()
                            .registerBestMatchingNetworkCallback(request, DefaultNetworkCallback, handler)

                        sdk in 28 until 31 -> ConfigManager.getConnectivityManager()
                            .requestNetwork(request, DefaultNetworkCallback, handler)

                        sdk in 26 until 28 -> ConfigManager.getConnectivityManager()
                            .registerDefaultNetworkCallback(DefaultNetworkCallback, handler)

                        sdk in 24 until 26 -> ConfigManager.getConnectivityManager()
                            .registerDefaultNetworkCallback(DefaultNetworkCallback)

                        else -> try {
                            // The flag is reset before each attempt and set only when
                            // requestNetwork throws a RuntimeException, so it reflects the latest
                            // registration attempt.
                            NetworkMonitor.requestFailed = false
                            ConfigManager.getConnectivityManager()
                                .requestNetwork(request, DefaultNetworkCallback)
                        } catch (e: RuntimeException) {
                            NetworkMonitor.requestFailed = true
                        }
                    }
                }
                val callback = message.callback
                // Adding with a key already present replaces that listener. A network that is
                // already known is delivered at once, so a late listener does not wait for the
                // next event.
                listeners[message.key] = callback
                current?.let { callback(it) }
            }

            is GetNetwork -> {
                if (listeners.isEmpty()) {
                    error("Getting network without any listeners is not supported")
                }
                val network = current
                if (network == null) {
                    // With no network yet, this request's result stays incomplete until the next
                    // NetworkAvailable completes it.
                    pending.add(message)
                } else {
                    message.result.complete(network)
                }
            }

            is RemoveListener -> {
                // The message's key names the entry to remove. The callback is unregistered
                // once the last listener is gone, so the next AddListener registers it again.
                if (listeners.isNotEmpty() &&
                    listeners.remove(message.key) != null &&
                    listeners.isEmpty()
                ) {
                    // Clearing current means a listener added later gets no stale network before
                    // the new callback reports one.
                    current = null
                    try {
                        ConfigManager.getConnectivityManager()
                            .unregisterNetworkCallback(DefaultNetworkCallback)
                    } catch (e: Throwable) {
                        // ignored
                    }
                }
            }

            is NetworkAvailable -> {
                current = message.network
                val network = current as Network
                for (request in pending) {
                    request.result.complete(network)
                }
                // Each waiting request is completed once and then dropped.
                pending.clear()
                listeners.values.forEach { it(current) }
            }

            is NetworkChanged -> {
                // Events for a network other than the current one are ignored, so listeners hear
                // only about the network they were last given.
                if (current == message.network) {
                    listeners.values.forEach { it(current) }
                }
            }

            is NetworkLost -> {
                if (current == message.network) {
                    // Listeners receive null on loss. Requests arriving afterwards wait in pending
                    // again.
                    current = null
                    listeners.values.forEach { it(null) }
                }
            }
        }
    }
}
