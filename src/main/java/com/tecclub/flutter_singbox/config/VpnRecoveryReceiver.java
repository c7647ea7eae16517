package com.tecclub.flutter_singbox.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.vpn.PluginConstants;
import app.vpn.resilience.VpnResilienceStore;

import com.tecclub.flutter_singbox.service.EngineService;

import service.ServiceLauncher;

/**
 * Started by the recovery alarm (request code 7312): brings the engine service back when the user
 * wanted the VPN on, and does nothing otherwise.
 */
public final class VpnRecoveryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm can start a fresh process, where the plugin has not stored the context yet.
        PluginConstants.configManager.attach(context);
        if (!VpnResilienceStore.isUserRequestedConnection(context)) return;
        SharedPreferences prefs = context.getSharedPreferences("fenlazo_vpn_resilience", Context.MODE_PRIVATE);
        int attempt = prefs.getInt("recovery_attempt", 0) + 1;
        // Written before the journal entry, which records the new count.
        prefs.edit().putInt("recovery_attempt", attempt).apply();
        VpnResilienceStore.INSTANCE.appendJournalEntry(context, "recovery_attempt", "alarm");
        ServiceLauncher.startService(context, new Intent(context, EngineService.class));
    }
}
