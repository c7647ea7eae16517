package io.flutter.plugins;

import android.util.Log;

import app.vpn.VpnService;

import engine.EngineExecutor;

/**
 * Attaches the app's plugins to the engine, as Flutter's generated registrant does.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(EngineExecutor engine) {
        try {
            final VpnService plugin = new VpnService();
            plugin.onAttachedToEngine(engine.context, engine);
            engine.onDestroy.add(plugin::onDetachedFromEngine);
        } catch (Exception e) {
            Log.e("GeneratedPluginRegistrant", "Error registering plugin app.vpn", e);
        }
    }
}
