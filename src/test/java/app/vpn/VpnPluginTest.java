/*
 * Robolectric tests of VpnService driven through the app.vpn method channel and its status,
 * traffic and logs event channels on the EngineExecutor of a launched MainActivity, with
 * EngineService run in process by a ServiceController. Events from each stream collect in the
 * status, traffic and logs lists, and statuses() reduces status events to their status or message
 * text. Work the plugin does off the main thread is waited for by await, which polls, runs
 * main-looper tasks and sleeps until its condition holds. startVpn chains the usual start: listen
 * to status, saveConfig, startVPN, run the service the plugin asked for, then let two seconds of
 * looper time pass. tearDown destroys the last service runService started.
 */
package app.vpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import app.command.CommandEventHandler;
import app.command.CommandSession;
import app.command.CommandType;
import app.command.LogHandler;
import app.command.StatusHandler;
import app.fenlazo.vpn.MainActivity;
import app.status.ServiceStatus;
import app.vpn.resilience.VpnResilienceStore;

import channels.MethodChannelResult;

import com.tecclub.flutter_singbox.service.EngineService;

import engine.EngineExecutor;

import io.nekohasekai.libbox.StatusMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VpnPluginTest {
    Application app;
    /**
     * Taken from the launched activity; plugin is the handler it registered under app.vpn.
     */
    EngineExecutor engine;
    VpnService plugin;
    final List<Object> status = new ArrayList<>();
    final List<Object> traffic = new ArrayList<>();
    final List<Object> logs = new ArrayList<>();
    ServiceController<EngineService> engineService;

    /**
     * Collects one answer; done turns true on success, error or notImplemented, which is what call
     * waits on.
     */
    static final class Reply implements MethodChannelResult {
        Object value;
        String error;
        boolean done;

        public void success(Object result) { value = result; done = true; }

        public void error(String code, String message, Object details) { error = code; done = true; }

        public void notImplemented() { error = "notImplemented"; done = true; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().engine;
        plugin = (VpnService) engine.handler("app.vpn");
    }

    static void await(BooleanSupplier condition) {
        // Up to 600 rounds of 10 ms sleep, roughly six seconds, each one also running pending
        // main-looper tasks.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Checked once more after the loop so a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    static void idleFor(long millis) {
        // Advances the looper clock, running posts delayed within that span without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Reply call(String method, Object argument) {
        Reply reply = new Reply();
        engine.invokeMethod("app.vpn", method, argument, reply);
        await(() -> reply.done);
        return reply;
    }

    List<Object> statuses() {
        List<Object> names = new ArrayList<>();
        for (Object event : status) {
            // Events of type status yield their status name; any other event, such as an alert,
            // yields its message.
            names.add(((Map) event).get("type").equals("status") ? ((Map) event).get("status") : ((Map) event).get("message"));
        }
        return names;
    }

    void broadcastStatus(int code) {
        // Sent to the app's own package, where the plugin's receiver picks up the status code.
        app.sendBroadcast(new Intent(EngineService.ACTION_STATUS_CHANGED).setPackage(app.getPackageName()).putExtra("status", code));
        shadowOf(getMainLooper()).idle();
    }

    void markServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, EngineService.class);
        // The plugin reads running services from the ActivityManager held in PluginConstants, so
        // that instance's shadow is set.
        shadowOf((ActivityManager) PluginConstants.activityManager.get()).setServices(running ? Arrays.asList(info) : new ArrayList<>());
    }

    ServiceController<EngineService> runService(ServiceController<EngineService> running, Intent intent) {
        // A running controller gets the new intent with start id 2; otherwise the service is
        // built, created and started with start id 1.
        ServiceController<EngineService> service = running != null ? running.withIntent(intent).startCommand(0, 2)
                : Robolectric.buildService(EngineService.class, intent).create().startCommand(0, 1);
        // The service's own binder is registered so the plugin's bindService reaches this
        // in-process instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EngineService.class), service.get().onBind(intent));
        shadowOf(getMainLooper()).idle();
        // Kept in the field so tearDown destroys it.
        return engineService = service;
    }

    @After
    public void tearDown() {
        if (engineService != null) {
            engineService.destroy();
        }
    }

    ServiceController<EngineService> startVpn(String config) {
        // Listening first makes the plugin send its current status, so the list opens with
        // Stopped.
        engine.listen("app.vpn/status", status::add);
        await(() -> !status.isEmpty());
        call("saveConfig", config);
        assertEquals(Boolean.TRUE, call("startVPN", null).value);
        // startVPN only requests the start; the queued intent is taken from the shadow and run by
        // hand.
        ServiceController<EngineService> service = runService(null, shadowOf(app).getNextStartedService());
        // Two seconds of looper time let the delayed start-up steps finish.
        idleFor(2000);
        return service;
    }

    @Test
    public void attachRegistersChannelsAndSetsUpEngineOnce() {
        assertTrue(PluginConstants.initialized);
        assertTrue(new java.io.File(app.getExternalFilesDir(null), "stderr.log").exists());
        for (String channel : new String[]{"app.vpn/status", "app.vpn/traffic", "app.vpn/logs"}) {
            assertTrue(engine.handler(channel) instanceof EventStreamHandler);
        }
        // Unknown methods answer notImplemented.
        assertEquals("notImplemented", call("unknown", null).error);
        broadcastStatus(ServiceStatus.Starting.ordinal());
        // A broadcast status code is matched to ServiceStatus by ordinal.
        assertEquals(ServiceStatus.Starting, plugin.statusFlow.getValue());
    }

    @Test
    public void saveConfigStoresItForTheEngineService() {
        assertEquals(Boolean.TRUE, call("saveConfig", "{\"log\":{}}").value);
        assertEquals("{\"log\":{}}", app.getSharedPreferences("singbox_config", 0).getString("config", null));
    }

    @Test
    public void startVpnRunsEngineServiceAndReportsStarted() {
        // Set to a non-zero value so the start can be seen resetting it to 0.
        plugin.sessionUplinkBaseline = 42L;
        startVpn("{}");
        assertTrue(VpnResilienceStore.isUserRequestedConnection(app));
        assertEquals(0L, plugin.sessionUplinkBaseline);
        assertEquals(ServiceStatus.Started, plugin.statusFlow.getValue());
        assertTrue(plugin.statusCommand().state.isActive());
        assertTrue(plugin.serviceConnector.get().isEngineRunning());
        assertFalse(plugin.isStarting);
        // The initial Stopped, Starting twice, then Started; the repeat is expected.
        assertEquals(Arrays.asList("Stopped", "Starting", "Starting", "Started"), statuses());
    }

    @Test
    public void startupAlertReportsItsMessageAndSkipsConnect() {
        startVpn("");
        // An empty config raises alert 3, whose message is the fourth event, and the plugin never
        // binds the service.
        assertEquals(Arrays.asList("Stopped", "Starting", "Starting", "Empty configuration", "Stopped", "Stopped"), statuses());
        assertEquals(3, ((Map) status.get(3)).get("alert"));
        assertFalse(plugin.serviceConnector.get().bound);
        assertFalse(plugin.isStarting);
    }

    @Test
    public void stopVpnStopsCommandsAndReportsStopped() {
        ServiceController<EngineService> service = startVpn("{}");
        // Cleared so only the stop's events are compared.
        status.clear();
        assertEquals(Boolean.TRUE, call("stopVPN", null).value);
        assertFalse(VpnResilienceStore.isUserRequestedConnection(app));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // stopVPN starts the service with ACTION_STOP, which is delivered to the same controller
        // next.
        assertEquals(EngineService.ACTION_STOP, started.get(started.size() - 1).getAction());
        runService(service, started.get(started.size() - 1));
        idleFor(2100);
        assertFalse(plugin.statusCommand().state.isActive());
        assertFalse(plugin.serviceConnector.get().bound);
        assertFalse(plugin.isStopping);
        assertEquals(Arrays.asList("Stopping", "Stopping", "Stopped", "Stopped"), statuses());
    }

    @Test
    public void statusReadsRunningEngine() {
        startVpn("{}");
        markServiceRunning(true);
        // With the engine up and the service listed as running, status is Started and the state
        // shows an active tunnel the user asked for.
        assertEquals("Started", call("getVPNStatus", null).value);
        Map state = (Map) call("getVPNState", null).value;
        assertEquals(Boolean.TRUE, state.get("tunnelActive"));
        assertEquals(Boolean.TRUE, state.get("userRequested"));
    }

    @Test
    public void trafficReachesSinkWithSessionValues() {
        ServiceController<EngineService> service = startVpn("{}");
        engine.listen("app.vpn/traffic", traffic::add);
        await(() -> plugin.statusCommand().session.isConnected());
        // Engine traffic of 5000 up and 1536 down is expected to arrive as uplinkTotal 5000, a
        // downlink speed of 768 B/s and a session total of 0.
        service.get().engine.addTraffic(5000, 1536);
        await(() -> !traffic.isEmpty());
        Map stats = (Map) traffic.get(0);
        assertEquals(5000L, stats.get("uplinkTotal"));
        assertEquals("768 B/s", stats.get("formattedDownlinkSpeed"));
        assertEquals(0L, stats.get("sessionTotal"));
        // The expected sessionUplink of 2500 equals 7500 less the 5000 reported first, and the
        // status stays Started.
        new StatusHandler(plugin.statusCommand()).onStatus(new StatusMessage(0, 0, 7500, 2000, 0, 0));
        assertEquals(2500L, plugin.trafficFlow.getValue().get("sessionUplink"));
        assertEquals(ServiceStatus.Started, plugin.statusFlow.getValue());
    }

    @Test
    public void logLinesReachSinkAndBacklog() {
        engine.listen("app.vpn/logs", logs::add);
        ServiceController<EngineService> service = startVpn("{}");
        service.get().engine.log("hello");
        // An engine log line must reach both the sink and logBuffer.
        await(() -> logs.contains("hello") && plugin.logBuffer.contains("hello"));
        engine.cancel("app.vpn/logs");
        // Cancelling the logs stream stops the log command.
        assertFalse(plugin.logCommand().state.isActive());
        List<Object> backlog = new ArrayList<>();
        engine.listen("app.vpn/logs", backlog::add);
        await(() -> !backlog.isEmpty());
        // A new listener first receives the backlog as one list, and the log command starts again.
        assertTrue(((List) backlog.get(0)).contains("hello"));
        assertTrue(plugin.logCommand().state.isActive());
    }

    @Test
    public void logBufferIsBoundedAndClearEmptiesIt() {
        engine.listen("app.vpn/logs", logs::add);
        LogHandler handler = new LogHandler(plugin.logCommand());
        for (int i = 0; i <= 500; i++) {
            handler.onLog("line " + i);
        }
        assertEquals(500, plugin.logBuffer.size());
        assertEquals("line 1", plugin.logBuffer.peekFirst());
        // Clearing is posted to the main looper, so it is idled before checking that the buffer is
        // empty and the sink got an empty list.
        handler.onClearLogs();
        shadowOf(getMainLooper()).idle();
        assertTrue(plugin.logBuffer.isEmpty());
        assertEquals(new ArrayList<>(), logs.get(logs.size() - 1));
    }

    @Test
    public void commandSessionConnectsOnceAndReleasesClient() {
        AtomicInteger connects = new AtomicInteger();
        CommandSession session = new CommandSession(plugin.scope, CommandType.Status, new CommandEventHandler() {
            @Override
            public void onConnected() {
                connects.incrementAndGet();
            }
        });
        session.connect();
        // With no engine running the attempt ends, connecting drops back and no connection exists.
        await(() -> !session.connecting);
        assertFalse(session.isConnected());
        startVpn("{}");
        session.connect();
        session.connect();
        await(session::isConnected);
        // Two connect calls with the engine up give a single onConnected.
        assertEquals(1, connects.get());
        session.connecting = true;
        // isConnected reads false while connecting is set, even with a client present.
        assertFalse(session.isConnected());
        session.disconnect();
        assertNull(session.client);
    }

    @Test
    public void statusListenSendsCurrentStatusAndCancelClearsSink() {
        engine.listen("app.vpn/status", status::add);
        await(() -> !status.isEmpty());
        // Listening sends the current status alone.
        assertEquals(Arrays.asList("Stopped"), statuses());
        engine.cancel("app.vpn/status");
        assertNull(plugin.statusSink);
    }

    @Test
    public void broadcastBranches() {
        engine.listen("app.vpn/status", status::add);
        await(() -> !status.isEmpty());
        // Status code 9 leaves statusFlow at Stopped.
        broadcastStatus(9);
        assertEquals(ServiceStatus.Stopped, plugin.statusFlow.getValue());
        plugin.isStopping = true;
        // While isStopping is set, a Started broadcast does not change the status.
        broadcastStatus(ServiceStatus.Started.ordinal());
        assertEquals(ServiceStatus.Stopped, plugin.statusFlow.getValue());
        plugin.isStopping = false;
        plugin.isStarting = true;
        // Stopped arriving during a start counts as a startup error and ends the starting state.
        broadcastStatus(ServiceStatus.Stopped.ordinal());
        assertTrue(plugin.hasStartupError);
        assertFalse(plugin.isStarting);
        // Besides the initial Stopped, only one of the three broadcasts produced an event.
        assertEquals(Arrays.asList("Stopped", "Stopped"), statuses());
    }

    @Test
    public void alertCodesGiveTheirTexts() {
        engine.listen("app.vpn/status", status::add);
        await(() -> !status.isEmpty());
        status.clear();
        Object[][] alerts = {{3, null}, {5, "bad json"}, {6, null}, {7, null}, {1, ""}, {2, "denied"}, {99, "x"}};
        for (Object[] alert : alerts) {
            app.sendBroadcast(new Intent(EngineService.ACTION_ALERT).setPackage(app.getPackageName())
                    .putExtra("alert", (Integer) alert[0]).putExtra("alert_message", (String) alert[1]));
        }
        // All seven alerts are queued and then delivered in a single idle.
        shadowOf(getMainLooper()).idle();
        // Messages follow the alerts' order: code 1 with an empty message gives "Error: Unknown
        // issue" and code 99 gives "Unknown error", whatever its message.
        assertEquals(Arrays.asList("Empty configuration", "Failed to create service: bad json", "Failed to start service",
                "No VPN address configured", "Error: Unknown issue", "Error: denied", "Unknown error"), statuses().subList(0, 7));
        // The seven events after the messages are all Stopped.
        assertEquals(Arrays.asList("Stopped"), new ArrayList<>(new java.util.HashSet<>(statuses().subList(7, 14))));
        assertTrue(plugin.hasStartupError);
    }

    @Test
    public void snapshotStatusRules() {
        markServiceRunning(false);
        plugin.statusFlow.setValue(ServiceStatus.Started);
        // With the service not listed as running, getVPNStatus reports Stopped even though
        // statusFlow says Started.
        assertEquals("Stopped", call("getVPNStatus", null).value);
        markServiceRunning(true);
        plugin.statusFlow.setValue(ServiceStatus.Starting);
        Map state = (Map) call("getVPNState", null).value;
        // A running service with status Starting reports serviceRunning true but tunnelActive
        // false.
        assertEquals("Starting", state.get("status"));
        assertEquals(Boolean.TRUE, state.get("serviceRunning"));
        assertEquals(Boolean.FALSE, state.get("tunnelActive"));
        // Without a context getVPNState answers VPN_STATE_ERROR, while getVPNStatus still answers
        // Starting.
        plugin.context = null;
        assertEquals("VPN_STATE_ERROR", call("getVPNState", null).error);
        assertEquals("Starting", call("getVPNStatus", null).value);
    }

    @Test
    public void installedAppsAreOtherUserAppsSortedByName() {
        // Three packages, one of them org.alpha without a label.
        for (String[] app : new String[][]{{"org.zeta", "Zeta"}, {"org.alpha", null}, {"com.android.settings", "Settings"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            shadowOf(this.app.getPackageManager()).installPackage(info);
        }
        List apps = (List) call("getInstalledApps", null).value;
        // com.android.settings is not listed, leaving two entries.
        assertEquals(2, apps.size());
        // The unlabeled app shows its package name, and "Zeta" sorts before "org.alpha" because
        // uppercase Z precedes lowercase o by character code.
        assertEquals("Zeta", ((Map) apps.get(0)).get("appName"));
        assertEquals("org.alpha", ((Map) apps.get(1)).get("appName"));
        plugin.context = null;
        // Without a context the call answers GET_APPS_ERROR.
        assertEquals("GET_APPS_ERROR", call("getInstalledApps", null).error);
    }
}
