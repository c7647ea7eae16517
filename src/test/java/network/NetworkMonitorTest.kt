/*
 * Robolectric tests for NetworkMonitor that call DefaultNetworkCallback's methods by hand where
 * the system would. They check that start registers that callback only once and hands the current
 * network to every listener, including one added later. They also check that get fails with no
 * listener, waits for a network and then answers at once, and that events about another network
 * are dropped. Finally they check that stop, or removing the last listener, unregisters the
 * callback and forgets the network.
 */
package network

import android.net.Network
import app.runtime.ConfigManager
import app.vpn.PluginConstants
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    private val seen = ArrayList<Network?>()
    private val callbacks get() = shadowOf(ConfigManager.getConnectivityManager()).networkCallbacks

    @Before
    fun attach() {
        PluginConstants.connectivityManager.value = null
        PluginConstants.configManager.attach(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = NetworkMonitor.stop()

    @Test
    fun startRegistersOnceAndListenersGetTheNetwork() {
        NetworkMonitor.start { seen += it }
        val network = ShadowNetwork.newInstance(1)
        DefaultNetworkCallback.onAvailable(network)
        val late = ArrayList<Network?>()
        NetworkMonitor.start { late += it }
        assertEquals(setOf(DefaultNetworkCallback), callbacks)
        assertEquals(listOf(network), seen)
        assertEquals(listOf(network), late)
    }

    @Test
    fun getAnswersOrWaitsOrFails() = runBlocking {
        val error = runCatching { NetworkMonitor.get() }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertEquals("Getting network without any listeners is not supported", error?.message)
        NetworkMonitor.start { }
        // UNDISPATCHED runs get up to its first suspension right away, so assertFalse shows that
        // get is really waiting and has not merely gone unscheduled.
        val waiting = async(start = CoroutineStart.UNDISPATCHED) { NetworkMonitor.get() }
        assertFalse(waiting.isCompleted)
        val network = ShadowNetwork.newInstance(2)
        DefaultNetworkCallback.onAvailable(network)
        assertSame(network, waiting.await())
        assertSame(network, NetworkMonitor.get())
    }

    @Test
    fun onlyEventsAboutTheCurrentNetworkReachListeners() {
        NetworkMonitor.start { seen += it }
        val current = ShadowNetwork.newInstance(3)
        val other = ShadowNetwork.newInstance(4)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        DefaultNetworkCallback.onAvailable(current)
        DefaultNetworkCallback.onCapabilitiesChanged(other, capabilities)
        DefaultNetworkCallback.onLost(other)
        DefaultNetworkCallback.onCapabilitiesChanged(current, capabilities)
        DefaultNetworkCallback.onLost(current)
        // onAvailable and the capabilities change of current each pass current, and
        // onLost(current) passes null; both events about other pass nothing.
        assertEquals(listOf(current, current, null), seen)
    }

    @Test
    fun stopUnregistersAndForgetsTheNetwork() {
        NetworkMonitor.start { }
        DefaultNetworkCallback.onAvailable(ShadowNetwork.newInstance(5))
        NetworkMonitor.stop()
        assertTrue(callbacks.isEmpty())
        NetworkMonitor.start { seen += it }
        assertEquals(setOf(DefaultNetworkCallback), callbacks)
        // The restarted monitor passes nothing on start, so the network seen before stop was not
        // kept.
        assertTrue(seen.isEmpty())
    }

    @Test
    fun removingTheLastListenerUnderItsOwnKeyUnregisters() {
        val key = Any()
        NetworkMonitor.send(AddListener(key) { seen += it })
        NetworkMonitor.send(RemoveListener(key))
        // Removing the only listener leaves none, so the callback is unregistered and a later
        // network reaches no one.
        assertTrue(callbacks.isEmpty())
        DefaultNetworkCallback.onAvailable(ShadowNetwork.newInstance(6))
        assertTrue(seen.isEmpty())
    }
}
