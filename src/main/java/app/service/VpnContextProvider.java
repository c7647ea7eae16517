/*
 * Binds the plugin to EngineService and keeps the returned binder, so callers can ask whether the
 * engine inside it runs. connect() and disconnect() are synchronized and guarded by bound. The
 * binder is set and cleared by the system callbacks and by disconnect().
 */
package app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tecclub.flutter_singbox.service.EngineService;

import app.vpn.VpnService;

/**
 * The plugin's binding to the engine service, which tells whether the engine runs.
 */
public final class VpnContextProvider implements ServiceConnection {
    public final Context context;
    public final VpnService plugin;
    /**
     * Volatile because the connection callbacks write it while isEngineRunning may read it from a
     * coroutine on another thread.
     */
    public volatile EngineService.EngineBinder binder;
    public boolean bound;

    public VpnContextProvider(Context context, VpnService plugin) {
        this.context = context;
        this.plugin = plugin;
    }

    public final synchronized void connect() {
        if (!this.bound) {
            // bound takes bindService's return value, so a failed bind leaves it false and a later
            // connect() tries again.
            this.bound = this.context.bindService(new Intent(this.context, EngineService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    public final synchronized void disconnect() {
        if (this.bound) {
            this.bound = false;
            // Cleared before unbinding, so isEngineRunning reports false from here on.
            this.binder = null;
            this.context.unbindService(this);
        }
    }

    public final boolean isEngineRunning() {
        // Read once into a local, so a concurrent onServiceDisconnected can't null it between the
        // check and the call.
        EngineService.EngineBinder current = this.binder;
        return current != null && current.isEngineRunning();
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("FlutterSingboxPlugin", "Connected to " + name);
        // The cast throws ClassCastException unless the service hands back an
        // EngineService.EngineBinder.
        this.binder = (EngineService.EngineBinder) service;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.binder = null;
    }
}
