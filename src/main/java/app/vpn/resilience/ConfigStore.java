package app.vpn.resilience;

import android.content.Context;

import app.runtime.ConfigManager;

/**
 * The engine's configuration, kept where the engine service reads it.
 */
public final class ConfigStore {
    public static boolean save(String config) {
        return ConfigManager.getApplication().getSharedPreferences("singbox_config", Context.MODE_PRIVATE).edit().putString("config", config).commit();
    }
}
