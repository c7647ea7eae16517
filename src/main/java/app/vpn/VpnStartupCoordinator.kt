/*
 * Extension steps on VpnService that publish its status and pace startup and shutdown. Each status
 * read updates statusStore, passes the status to storeStatus, then sends it out. Startup and stop
 * wait fixed delays before touching serviceConnector, and use the isStarting and isStopping flags
 * to coordinate.
 */
package app.vpn

import android.util.Log
import kotlinx.coroutines.delay
import app.status.ServiceStatus

suspend fun VpnService.sendInitialStatus() {
    val snapshot = fetchSnapshot()
    val status = snapshot.status
    statusStore.value = status
    storeStatus(status)
    Log.e(
        "FlutterSingboxPlugin",
        "Sending initial status: $status, service=${snapshot.serviceRunning}, engine=${snapshot.engineRunning}"
    )
    sendStatus(status, snapshot.userRequested)
}

suspend fun VpnService.runStartup() {
    Log.e("FlutterSingboxPlugin", "Waiting for service to initialize...")
    // The 1.5 s pause gives the service time to come up before hasStartupError is checked and
    // connect is called.
    delay(1500)
    if (hasStartupError) {
        Log.e("FlutterSingboxPlugin", "Startup error detected, not connecting to service")
        // isStarting is cleared on both the early return and the normal path.
        isStarting = false
        return
    }

    Log.e("FlutterSingboxPlugin", "Connecting to service after delay")
    serviceConnector.get().connect()
    // isStarting stays true for a further 0.5 s after connect.
    delay(500)
    isStarting = false
    Log.e("FlutterSingboxPlugin", "Starting phase complete")
}

suspend fun VpnService.runStop() {
    Log.e("FlutterSingboxPlugin", "Waiting for service to stop...")
    delay(2000)

    // If isStopping was cleared during the 2 s wait, cleanup and the Stopped status are
    // skipped.
    if (!isStopping) {
        Log.e("FlutterSingboxPlugin", "Stop cleanup cancelled - VPN is starting again")
        return
    }

    Log.e("FlutterSingboxPlugin", "Disconnecting from service after cleanup")
    // Any exception from the stop or disconnect calls is only logged, so the Stopped status below
    // is still published.
    try {
        logCommand().stop()
        statusCommand().stop()
        serviceConnector.get().disconnect()
    } catch (e: Exception) {
        Log.e("FlutterSingboxPlugin", "Error disconnecting: ${e.message}")
    }

    statusStore.value = ServiceStatus.Stopped
    sendStatus(ServiceStatus.Stopped, null)
    isStopping = false
    pendingStop = null
    Log.e("FlutterSingboxPlugin", "VPN stopped successfully")
}
