/*
 * Turns broadcasts from the service into state changes and stream events. Kind 0 handles alert
 * broadcasts, any other kind handles status-change broadcasts, and each ignores intents with a
 * different action. An alert marks a startup error, clears isStarting, sets the status flow to
 * Stopped, and posts an alert map plus a Stopped status to the main thread. A status change is
 * checked against ServiceStatus, filtered by the starting and stopping flags, written to the
 * status flow and reported through sendStatus.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

import kotlin.collections.MapsKt;

import app.events.StreamSink;

import app.status.ErrorCode;
import app.status.ServiceStatus;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;

/**
 * Receives alert broadcasts (kind 0) or status-change broadcasts (other kinds) from the service.
 */
public final class VpnBroadcastReceiver extends BroadcastReceiver {

    public final int kind;
    public final VpnService service;

    public VpnBroadcastReceiver(VpnService vpnService, int i) {
        super();
        this.kind = i;
        this.service = vpnService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.tecclub.flutter_singbox.BROADCAST_ALERT")) {
                    int alertCode = intent.getIntExtra("alert", -1);
                    String alertMessage = intent.getStringExtra("alert_message");
                    final VpnService vpnService = this.service;
                    vpnService.hasStartupError = true;
                    vpnService.isStarting = false;
                    vpnService.statusFlow.updateState(null, ServiceStatus.Stopped);
                    // Out-of-range codes give "Unknown error", and other codes default to "Error:
                    // " plus the message. For example, code 1 with message "timeout" gives "Error:
                    // timeout", and an empty or missing message gives "Error: Unknown issue".
                    String message = (alertCode < 0 || alertCode >= ErrorCode.values().length) ? "Unknown error" : "Error: ".concat((alertMessage == null || alertMessage.length() <= 0) ? "Unknown issue" : alertMessage);
                    if (alertCode >= 0 && alertCode < ErrorCode.values().length) {
                        // Ordinals 3, 5, 6 and 7 replace the default with fixed text; 5 and 6
                        // append ": " and the message only when one is present, such as "Failed to
                        // start service: denied".
                        switch (ErrorCode.values()[alertCode].ordinal()) {
                            case 3:
                                message = "Empty configuration";
                                break;
                            case 5:
                                message = "Failed to create service".concat((alertMessage == null || alertMessage.length() <= 0) ? "" : ": ".concat(alertMessage));
                                break;
                            case 6:
                                message = "Failed to start service".concat((alertMessage == null || alertMessage.length() <= 0) ? "" : ": ".concat(alertMessage));
                                break;
                            case 7:
                                message = "No VPN address configured";
                                break;
                        }
                    }
                    final Map alert = MapsKt.mapOf(new Pair[]{new Pair("type", "alert"), new Pair("alert", Integer.valueOf(alertCode)), new Pair("message", message)});
                    // Sending to the sink and reporting Stopped are posted together to the main
                    // looper, so they run there and in that order.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            StreamSink sink = vpnService.statusSink;
                            if (sink != null) {
                                sink.send(alert);
                            }
                            vpnService.sendStatus(ServiceStatus.Stopped, null);
                        }
                    });
                    break;
                }
                break;
            default:
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.tecclub.flutter_singbox.BROADCAST_STATUS_CHANGED")) {
                    // A missing extra reads as 0, and codes outside ServiceStatus are logged and
                    // dropped rather than indexing past the array.
                    int code = intent.getIntExtra("status", 0);
                    ServiceStatus[] statuses = ServiceStatus.values();
                    if (code < 0 || code >= statuses.length) {
                        Log.e("FlutterSingboxPlugin", "Ignoring broadcast with unknown status " + code);
                        break;
                    }
                    ServiceStatus serviceStatus = statuses[code];
                    Log.e("FlutterSingboxPlugin", "Received broadcast status change: " + serviceStatus.name() + ", isStarting=" + this.service.isStarting + ", hasStartupError=" + this.service.hasStartupError);
                    // A Started that arrives while the service is stopping is dropped entirely, so
                    // it neither updates the flow nor reaches listeners.
                    if (this.service.isStopping && serviceStatus == ServiceStatus.Started) {
                        Log.e("FlutterSingboxPlugin", "Ignoring broadcast status " + serviceStatus + " during shutdown");
                    } else {
                        // A Stopped during startup is treated as a failed start, setting
                        // hasStartupError and clearing isStarting before the flow is updated.
                        if (this.service.isStarting && serviceStatus == ServiceStatus.Stopped) {
                            Log.e("FlutterSingboxPlugin", "Received Stopped during startup - marking as startup error");
                            this.service.hasStartupError = true;
                            this.service.isStarting = false;
                        }
                        this.service.statusFlow.updateState(null, serviceStatus);
                        // For the status with ordinal 2, the status command is started if it is
                        // idle, and so is the log command when a log listener is attached; other
                        // statuses start nothing.
                        switch (serviceStatus.ordinal()) {
                            case 2:
                                if (!this.service.statusCommand().state.isActive()) {
                                    this.service.statusCommand().start();
                                }
                                if (this.service.logSink != null && !this.service.logCommand().state.isActive()) {
                                    this.service.logCommand().start();
                                }
                                break;
                        }
                        this.service.sendStatus(serviceStatus, null);
                    }
                }
                break;
        }
    }
}
