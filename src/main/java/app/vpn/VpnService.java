/*
 * Flutter plugin side of the VPN. Method calls start or stop EngineService through intents, record
 * the user's intent in VpnResilienceStore, and push status maps to the status sink on the main
 * looper. Startup, stop and status queries run as VpnStartupCoordinator coroutines in one
 * main-thread supervisor scope. onAttachedToEngine must run before anything else, because it sets
 * context, the channels and the receivers. onDetachedFromEngine undoes that setup and cancels the
 * scope.
 */
package app.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tecclub.flutter_singbox.service.EngineService;

import java.util.ArrayDeque;
import java.util.Map;

import app.command.LogCommand;
import app.command.StatusCommand;

import app.core.ChannelHolder;

import app.events.StreamSink;

import app.flow.StateHolder;

import app.service.VpnContextProvider;

import app.status.ServiceStatus;

import app.vpn.resilience.VpnResilienceStore;

import channels.MethodChannelResult;

import common.Payload;

import engine.EngineExecutor;

import handlers.CallHandler;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.SupervisorKt;

import messaging.CallCodec;
import messaging.NamedChannel;

import network.PluginActionContinuation;

/**
 * The VPN plugin: the method channel "app.vpn", the status, traffic and log event channels, and
 * the broadcasts of the engine service.
 */
public final class VpnService implements CallHandler {
    public Context context;
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main is the
     * default dispatcher. The scope is cancelled on detach, which also ends pendingStop.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
    /**
     * Read on the main looper when an event is posted; while it is null, the event is dropped.
     */
    public volatile StreamSink statusSink;
    public volatile StreamSink trafficSink;
    public volatile StreamSink logSink;
    /**
     * Written by storeStatus. runSuspended falls back to this value when the service runs but its
     * engine doesn't.
     */
    public final StateHolder<ServiceStatus> statusFlow = new StateHolder<>(ServiceStatus.Stopped);
    public final StateHolder<ServiceStatus> statusStore = new StateHolder<>(ServiceStatus.Stopped);
    public final StateHolder<Map> trafficFlow = new StateHolder<>(null);
    /**
     * startVpn sets this and clears the other two flags. stopVpn sets isStopping and clears this.
     * A failed start sets hasStartupError and clears this.
     */
    public volatile boolean isStarting;
    public volatile boolean hasStartupError;
    public volatile boolean isStopping;
    /**
     * The coroutine launched by stopVpn. startVpn cancels it before a new start.
     */
    public Job pendingStop;
    public final ArrayDeque<String> logBuffer = new ArrayDeque<>();
    public final int maxLogLines = 500;
    /**
     * Both are reset to 0 at every start.
     */
    public volatile long sessionUplinkBaseline;
    public volatile long sessionDownlinkBaseline;
    /**
     * Each holder builds its object on the first get() and returns that same instance afterwards;
     * get() is synchronized.
     */
    public final ChannelHolder<VpnContextProvider> serviceConnector = new ChannelHolder<>(new ProviderFactory(0, this));
    public final ChannelHolder<StatusCommand> statusCommand = new ChannelHolder<>(new ProviderFactory(1, this));
    public final ChannelHolder<LogCommand> logCommand = new ChannelHolder<>(new ProviderFactory(2, this));
    public NamedChannel methodChannel;
    public NamedChannel[] eventChannels;
    public VpnBroadcastReceiver alertReceiver;
    public VpnBroadcastReceiver statusReceiver;

    public final StatusCommand statusCommand() {
        return this.statusCommand.get();
    }

    public final LogCommand logCommand() {
        return this.logCommand.get();
    }

    public final void onAttachedToEngine(Context context, EngineExecutor engine) {
        this.context = context;
        // context is set first because the receivers and every later call use it.
        PluginConstants.configManager.initOnce(context);
        this.methodChannel = new NamedChannel(engine, "app.vpn", CallCodec.INSTANCE);
        this.methodChannel.setHandler(this);
        String[] names = {"app.vpn/status", "app.vpn/traffic", "app.vpn/logs"};
        this.eventChannels = new NamedChannel[names.length];
        // The index doubles as the handler kind: 0 status, 1 traffic, 2 logs, in the order of
        // names.
        for (int kind = 0; kind < names.length; kind++) {
            this.eventChannels[kind] = new NamedChannel(engine, names[kind], CallCodec.INSTANCE);
            this.eventChannels[kind].setStreamHandler(new EventStreamHandler(this, kind));
        }
        // The kind-0 receiver is registered for ACTION_ALERT and the kind-1 receiver for
        // ACTION_STATUS_CHANGED.
        this.alertReceiver = new VpnBroadcastReceiver(this, 0);
        this.statusReceiver = new VpnBroadcastReceiver(this, 1);
        register(this.alertReceiver, EngineService.ACTION_ALERT);
        register(this.statusReceiver, EngineService.ACTION_STATUS_CHANGED);
    }

    private void register(VpnBroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // The overload with flags exists from API 33 on. RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering to these receivers.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    public final void onDetachedFromEngine() {
        // Handlers go first, so no new calls arrive. Then the receivers are unregistered, the
        // command clients stopped, and the scope cancelled last.
        this.methodChannel.setHandler(null);
        for (NamedChannel channel : this.eventChannels) {
            channel.setStreamHandler(null);
        }
        this.context.unregisterReceiver(this.alertReceiver);
        this.context.unregisterReceiver(this.statusReceiver);
        // Creates the command through its holder if none existed yet, then stops it.
        statusCommand().stop();
        logCommand().stop();
        CoroutineScopeKt.cancel(this.scope, null);
    }

    @Override
    public final void onMethodCall(Payload call, MethodChannelResult result) {
        // call.first holds the method name and call.second its argument.
        String method = (String) call.first;
        switch (method) {
            case "saveConfig":
                // Runs on the IO dispatcher; the launched body answers result itself.
                BuildersKt.launch(this.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new PluginActionContinuation(call.second, result, null, 4));
                break;
            case "startVPN":
                startVpn();
                // Answered true right away. This only means the request was made; a startup
                // failure is posted separately as an error map.
                result.success(Boolean.TRUE);
                break;
            case "stopVPN":
                stopVpn();
                result.success(Boolean.TRUE);
                break;
            case "getVPNStatus":
                // Kinds 3 and 4 run readStatus in mode 0 or 1, and that coroutine answers result.
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnStartupCoordinator(this, result, null, 3));
                break;
            case "getVPNState":
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnStartupCoordinator(this, result, null, 4));
                break;
            case "getInstalledApps":
                BuildersKt.launch(this.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new PluginActionContinuation(this, result, null, 3));
                break;
            default:
                // Any method not listed above is reported as not implemented.
                result.notImplemented();
                break;
        }
    }

    /**
     * Order matters here. The flags and a pending stop are cleared first, so nothing from an
     * earlier stop applies to this start. The intent and recovery state are reset next. Starting
     * is announced before the service is asked to start.
     */
    private void startVpn() {
        Log.e("FlutterSingboxPlugin", "Starting VPN");
        this.hasStartupError = false;
        this.isStopping = false;
        this.isStarting = true;
        Job stop = this.pendingStop;
        if (stop != null) {
            stop.cancel(null);
        }
        this.pendingStop = null;
        this.sessionUplinkBaseline = 0L;
        this.sessionDownlinkBaseline = 0L;
        VpnResilienceStore.saveConnectionIntent(this.context, true);
        VpnResilienceStore.resetRecovery(this.context);
        VpnResilienceStore.recordEvent(this.context, "user_start");
        sendStatus(ServiceStatus.Starting, Boolean.TRUE);
        try {
            Intent intent = new Intent(this.context, EngineService.class);
            // runBlocking holds the calling thread until this start body finishes. Any exception
            // it throws lands in the catch below, and the startup coroutine is then never
            // launched.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new PluginActionContinuation(this, intent, null, 5));
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnStartupCoordinator(this, null, 1));
        } catch (Exception e) {
            Log.e("FlutterSingboxPlugin", "Failed to start VPN service", e);
            this.hasStartupError = true;
            this.isStarting = false;
            // Falls back to toString when the exception has no message.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            Map error = MapsKt.mapOf(new Pair[]{new Pair("type", "error"), new Pair("message", message)});
            new Handler(Looper.getMainLooper()).post(new DeliverTask(this, error, 1));
        }
    }

    private void stopVpn() {
        Log.e("FlutterSingboxPlugin", "Stopping VPN");
        this.isStopping = true;
        this.isStarting = false;
        VpnResilienceStore.saveConnectionIntent(this.context, false);
        VpnResilienceStore.saveLastStopReason(this.context, "user_stop");
        // The stop goes to the service as an intent carrying ACTION_STOP. Stopping is announced
        // afterwards, with userRequested false.
        this.context.startService(new Intent(this.context, EngineService.class).setAction(EngineService.ACTION_STOP));
        sendStatus(ServiceStatus.Stopping, Boolean.FALSE);
        // Kept in pendingStop so that a later startVpn can cancel it.
        this.pendingStop = BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnStartupCoordinator(this, null, 2));
    }

    /**
     * Posts {type, status, statusCode, userRequested} to the status sink on the main looper.
     */
    public final void sendStatus(ServiceStatus status, Boolean userRequested) {
        // statusCode is the ordinal, for example Starting gives 1. The map is built before
        // posting, so the runnable sends this exact event.
        final Map event = MapsKt.mapOf(new Pair[]{new Pair("type", "status"), new Pair("status", status.name()), new Pair("statusCode", Integer.valueOf(status.ordinal())), new Pair("userRequested", userRequested)});
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                StreamSink sink = VpnService.this.statusSink;
                if (sink != null) {
                    sink.send(event);
                }
            }
        });
    }

    public final void storeStatus(ServiceStatus status) {
        // Writes statusFlow only; the expected value is passed as null.
        this.statusFlow.updateState(null, status);
    }

    /**
     * The body of fetchSnapshot: whether the engine service runs (asked on the IO dispatcher),
     * whether its engine runs, and whether the user wanted the VPN on.
     */
    public static Object runSuspended(VpnService service, Continuation continuation) {
        ResumeContinuation resume;
        if (continuation instanceof ResumeContinuation && (((ResumeContinuation) continuation).resumeState & Integer.MIN_VALUE) != 0) {
            resume = (ResumeContinuation) continuation;
            resume.resumeState -= Integer.MIN_VALUE;
        } else {
            resume = new ResumeContinuation(service, (ContinuationImpl) continuation);
        }
        Object result = resume.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (resume.resumeState) {
            case 0: {
                ResultKt.throwOnFailure(result);
                ActivityManager activityManager = (ActivityManager) PluginConstants.activityManager.get();
                // The label is set before withContext, so a suspension resumes in case 1 with the
                // Boolean in result.
                resume.resumeState = 1;
                result = BuildersKt.withContext(Dispatchers.getIO(), new PluginActionContinuation(activityManager, EngineService.class.getName(), null, 2), resume);
                if (result == suspended) {
                    return suspended;
                }
                break;
            }
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        boolean serviceRunning = ((Boolean) result).booleanValue();
        // Asked only when the service runs. It stays false until the binding has delivered a
        // binder.
        boolean engineRunning = serviceRunning && service.serviceConnector.get().isEngineRunning();
        Context context = service.context;
        // Throws when called before onAttachedToEngine has set context.
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        boolean userRequested = VpnResilienceStore.isUserRequestedConnection(context);
        // Example: service not running gives Stopped. Service and engine running gives Started.
        // Service running but engine not gives the last stored status, such as Starting.
        ServiceStatus status = !serviceRunning ? ServiceStatus.Stopped : engineRunning ? ServiceStatus.Started : service.statusFlow.getValue();
        return new VpnSnapshot(status, serviceRunning, engineRunning, userRequested);
    }
}
