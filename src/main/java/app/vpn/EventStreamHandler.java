/*
 * Attaches and detaches the service's event sinks for three channels chosen by kind: 0 is status,
 * 1 is traffic, and any other kind is log. listen stores the sink on the service so other code can
 * push into it, and cancel sets it back to null. The status channel also launches a startup
 * coroutine on the service scope. The log channel replays buffered lines and starts or stops the
 * log command together with its sink.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import events.ResultEvent;

import app.events.StreamHandler;
import app.events.StreamSink;

import app.status.ServiceStatus;

/**
 * Handles listen/cancel for the status (kind 0), traffic (kind 1) and log (other kinds) event channels.
 */
public final class EventStreamHandler implements StreamHandler {

    public final int kind;
    public final VpnService service;

    public EventStreamHandler(VpnService vpnService, int i) {
        this.kind = i;
        this.service = vpnService;
    }

    public final void cancel() {
        switch (this.kind) {
            case 0:
                Log.e("FlutterSingboxPlugin", "Status event channel - onCancel called");
                this.service.statusSink = null;
                break;
            case 1:
                Log.e("FlutterSingboxPlugin", "Traffic event channel - onCancel called");
                this.service.trafficSink = null;
                break;
            default:
                Log.e("FlutterSingboxPlugin", "Log event channel - onCancel called");
                this.service.logSink = null;
                // With no log listener left, the log command is stopped as well; listen starts it
                // again when the service is Started.
                this.service.logCommand().stop();
                break;
        }
    }

    public final void listen(StreamSink sink) {
        switch (this.kind) {
            case 0:
                Log.e("FlutterSingboxPlugin", "Status event channel - onListen called");
                this.service.statusSink = sink;
                BuildersKt.launch(this.service.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnStartupCoordinator(this.service, null, 0));
                break;
            case 1:
                Log.e("FlutterSingboxPlugin", "Traffic event channel - onListen called");
                this.service.trafficSink = sink;
                break;
            default:
                Log.e("FlutterSingboxPlugin", "Log event channel - onListen called");
                this.service.logSink = sink;
                // The buffer is copied under its own lock, so the list posted to the main thread
                // does not change if lines are added afterwards.
                synchronized (this.service.logBuffer) {
                    if (!this.service.logBuffer.isEmpty()) {
                        List backlog = CollectionsKt.toList(this.service.logBuffer);
                        new Handler(Looper.getMainLooper()).post(new ResultEvent(5, backlog, this.service));
                    }
                }
                // Starts log streaming only when the service already reports Started and the
                // command is not running, so a second listen does not start it twice.
                if (this.service.statusFlow.getValue() == ServiceStatus.Started && !this.service.logCommand().state.isActive()) {
                    this.service.logCommand().start();
                }
                break;
        }
    }
}
