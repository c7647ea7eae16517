/*
 * Reads the calls file line by line and skips blank lines and lines starting with #. listen and
 * cancel act on event channels under app.vpn/, and pause lets time pass; any other first word
 * becomes a method call on app.vpn, with the rest of the line parsed as JSON. Every line is
 * followed by pass(200), whose 50 ms steps each call android. android starts, stops and binds
 * EngineService and reports it to the shadowed ActivityManager, so the service state the app reads
 * follows the app's own requests.
 */
package app.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import app.fenlazo.vpn.MainActivity;
import app.vpn.PluginConstants;

import channels.MethodChannelResult;

import com.tecclub.flutter_singbox.service.EngineService;

import engine.EngineExecutor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app as a phone would, under Robolectric: launches MainActivity, plays the Dart side from
 * the calls file (-Dcalls=FILE), prints every reply and event, and plays Android's part for the
 * engine service that the app starts and binds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    Application app;
    /**
     * Controller of the live service. It is null before the first start request and again after
     * the service stops itself.
     */
    ServiceController<EngineService> service;
    /**
     * Raised on every start command, as Android gives each start its own id.
     */
    int startId;
    /**
     * Count of bound connections at the previous android call; the growth since then tells how
     * many started intents are bindings.
     */
    int bindings;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup drives the activity through create, start and resume, so BaseActivity's onCreate
        // has already made the engine and registered the plugins.
        EngineExecutor engine = Robolectric.buildActivity(MainActivity.class, launch).setup().get().engine;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "start/example.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits only at the first run of whitespace, so a JSON argument may hold spaces: the
            // line m {"a": 1} gives m and {"a": 1}.
            String[] words = line.split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : null;
            switch (words[0]) {
                case "listen":
                    engine.listen("app.vpn/" + argument, event -> System.out.println("event " + argument + ": " + event));
                    break;
                case "cancel":
                    engine.cancel("app.vpn/" + argument);
                    break;
                case "pause":
                    pass(Long.parseLong(argument));
                    break;
                default:
                    // nextValue turns 42 into an Integer, "x" into a String and {...} into a
                    // JSONObject; a line with no argument calls with null.
                    Object value = argument == null ? null : new JSONTokener(argument).nextValue();
                    engine.invokeMethod("app.vpn", words[0], value, new Printer(words[0]));
                    break;
            }
            pass(200);
        }
    }

    /** Lets time pass on the main looper and in real time, in steps of 50 ms, with traffic flowing. */
    void pass(long millis) throws InterruptedException {
        // Time is counted in whole steps, rounding up: pass(120) runs three steps, 150 ms in all.
        for (long step = 0; step < millis; step += 50) {
            android();
            if (service != null && service.get().engine != null) {
                // 3000 bytes up and 24000 down per 50 ms step comes to about 60000 and 480000
                // bytes per second on a one-second status tick.
                service.get().engine.addTraffic(3000, 24000);
            }
            // Both clocks move. idleFor runs the main-looper tasks due within 50 ms, and the sleep
            // lets the command server's real-time timer fire.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        android();
    }

    /**
     * Android's part: runs the engine service for each start request and serves its binding.
     * Robolectric lists each new binding's intent among the started ones; those are skipped.
     */
    void android() {
        ComponentName component = new ComponentName(app, EngineService.class);
        int bound = shadowOf(app).getBoundServiceConnections().size();
        int newBindings = Math.max(0, bound - bindings);
        bindings = bound;
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            // Only intents without an action are taken for bindings, so a start or stop request
            // that carries an action is never skipped.
            if (newBindings > 0 && intent.getAction() == null) {
                newBindings--;
                continue;
            }
            if (service == null) {
                // Built once and then reused for later starts, as Android keeps one instance of a
                // running service.
                service = Robolectric.buildService(EngineService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that called stopSelf, as the engine service does on a stop request or a
            // failed start, is destroyed and dropped, so the next start builds a fresh one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (service != null) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = component;
            running.add(info);
        }
        // EngineService is listed as running exactly while a controller exists.
        shadowOf((ActivityManager) PluginConstants.activityManager.get()).setServices(running);
        // Later bindService calls get the live service's binder, or null once the service is gone.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service == null ? null : service.get().onBind(null));
        // Runs the work posted by the start commands and the binding, such as broadcasts and
        // service-connection callbacks, before returning.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Prints each reply as "reply <method>: ...", so every reply can be matched to the "> " line
     * echoed for its call.
     */
    static final class Printer implements MethodChannelResult {
        final String method;

        Printer(String method) {
            this.method = method;
        }

        public void success(Object result) {
            System.out.println("reply " + method + ": " + result);
        }

        public void error(String code, String message, Object details) {
            System.out.println("reply " + method + ": error " + code + " " + message);
        }

        public void notImplemented() {
            System.out.println("reply " + method + ": not implemented");
        }
    }
}
