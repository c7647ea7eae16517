/*
 * Reads a VpnSnapshot, mirrors its status into statusStore and storeStatus, answers the channel
 * callback, then broadcasts the status with sendStatus. fetchSnapshot suspends through
 * VpnService.runSuspended, which is handed the continuation.
 */
package app.vpn

import android.util.Log
import channels.MethodChannelResult
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// Mode 0 answers with the status name, any other mode with the snapshot's details.
suspend fun VpnService.readStatus(mode: Int, callback: MethodChannelResult) {
    when (mode) {
        0 -> try {
            val snapshot = fetchSnapshot()
            val status = snapshot.status
            statusStore.value = status
            storeStatus(status)
            callback.success(status.name)
            sendStatus(status, snapshot.userRequested)
        } catch (e: Exception) {
            // On failure, mode 0 still succeeds, replying with the last status held in
            // statusStore.
            Log.e("FlutterSingboxPlugin", "Error checking VPN status", e)
            callback.success(statusStore.value.name)
        }
        else -> try {
            val snapshot = fetchSnapshot()
            val status = snapshot.status
            statusStore.value = status
            storeStatus(status)
            callback.success(snapshot.toMap())
            sendStatus(status, snapshot.userRequested)
        } catch (e: Exception) {
            Log.e("FlutterSingboxPlugin", "Error reading VPN state snapshot", e)
            // Any mode other than 0 reports failure as VPN_STATE_ERROR with the exception message
            // instead.
            callback.error("VPN_STATE_ERROR", e.message, null)
        }
    }
}

/**
 * Passes the current continuation to runSuspended, which may return the snapshot directly or
 * suspend and resume it later.
 */
suspend fun VpnService.fetchSnapshot(): VpnSnapshot =
    suspendCoroutineUninterceptedOrReturn { VpnService.runSuspended(this, it) }
