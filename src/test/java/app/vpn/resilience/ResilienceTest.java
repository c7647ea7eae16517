/*
 * Robolectric tests of VpnResilienceStore and VpnRecoveryReceiver, checked through the
 * SharedPreferences file fenlazo_vpn_resilience. That file holds the JSON event journal under
 * journal, the user-requested flag, the last stop reason, the recovery attempt counter and the
 * selected server. setUp attaches PluginConstants.configManager to the app before any store call.
 * recover sends an explicit broadcast to VpnRecoveryReceiver and idles the main looper so the
 * receiver runs before the checks.
 */
package app.vpn.resilience;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.vpn.PluginConstants;

import com.tecclub.flutter_singbox.config.VpnRecoveryReceiver;
import com.tecclub.flutter_singbox.service.EngineService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ResilienceTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PluginConstants.configManager.attach(app);
        prefs = app.getSharedPreferences("fenlazo_vpn_resilience", 0);
    }

    private JSONArray journal() throws Exception {
        // A missing journal reads as an empty array.
        return new JSONArray(prefs.getString("journal", "[]"));
    }

    private void recover() {
        app.sendBroadcast(new Intent(app, VpnRecoveryReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A journal entry with the network, the selected server and the attempt.
    @Test
    public void journalsNetworkServerAndAttempt() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // The active network is given a Wi-Fi transport so the entry records "wifi".
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The selected server and attempt count stored in the same file are copied into the new
        // entry.
        prefs.edit().putString("selected_server", "de-1").putInt("recovery_attempt", 2).commit();
        VpnResilienceStore.INSTANCE.appendJournalEntry(app, "vpn_start", "user");
        // Putting null removes timestamp_ms so the time is left out, and the string comparison
        // relies on org.json keeping keys in insertion order.
        assertEquals("{\"event\":\"vpn_start\",\"reason\":\"user\",\"network\":\"wifi\",\"server\":\"de-1\",\"recovery_attempt\":2}",
            journal().getJSONObject(0).put("timestamp_ms", null).toString());
    }

    @Test
    public void journalKeepsLast150SanitizedEntries() throws Exception {
        // 151 events plus one entry make 152; keeping the last 150 drops e0 and e1, so e2 comes
        // first.
        for (int i = 0; i < 151; i++) VpnResilienceStore.recordEvent(app, "e" + i);
        VpnResilienceStore.INSTANCE.appendJournalEntry(app, "a<b>", "<" + "x".repeat(130));
        JSONArray entries = journal();
        assertEquals(150, entries.length());
        assertEquals("e2", entries.getJSONObject(0).getString("event"));
        JSONObject last = entries.getJSONObject(149);
        // Angle brackets become question marks and the reason, "<" plus 130 x's, is cut to 120
        // characters: "?" then 119 x's.
        assertEquals("a?b? ?" + "x".repeat(119), last.getString("event") + " " + last.getString("reason"));
    }

    @Test
    public void userRequestedFlagLivesInBothFilesAndFallsBack() {
        VpnResilienceStore.saveConnectionIntent(app, true);
        // The intent is also written as started_by_user in the singbox_config file.
        assertTrue(app.getSharedPreferences("singbox_config", 0).getBoolean("started_by_user", false));
        prefs.edit().putBoolean("user_requested_connection", false).commit();
        // A value in the resilience file wins; once it is removed, the singbox_config copy, true,
        // is used.
        assertFalse(VpnResilienceStore.isUserRequestedConnection(app));
        prefs.edit().remove("user_requested_connection").commit();
        assertTrue(VpnResilienceStore.isUserRequestedConnection(app));
    }

    @Test
    public void keepsStopReasonAndResetCancelsRecoveryAlarm() {
        VpnResilienceStore.saveLastStopReason(app, "user <stop>");
        // The stop reason is cleaned the same way, with "<" and ">" becoming "?".
        assertEquals("user ?stop?", prefs.getString("last_stop_reason", null));
        prefs.edit().putInt("recovery_attempt", 3).commit();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // A 60 second alarm with request code 7312 and the receiver intent, which resetRecovery
        // must cancel.
        alarms.set(AlarmManager.ELAPSED_REALTIME, 60_000L, PendingIntent.getBroadcast(app, 7312,
            new Intent(app, VpnRecoveryReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        VpnResilienceStore.resetRecovery(app);
        // The attempt count goes back to 0; the default of -1 would show if the key were removed
        // instead.
        assertEquals(0, prefs.getInt("recovery_attempt", -1));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    // The user wanted the VPN on, so the engine service is started again.
    @Test
    public void recoveryRestartsEngineWhenUserWantedVpn() throws Exception {
        VpnResilienceStore.saveConnectionIntent(app, true);
        prefs.edit().putInt("recovery_attempt", 1).commit();
        recover();
        JSONObject entry = journal().getJSONObject(0);
        // Starting from attempt 1, the receiver journals a recovery_attempt event with attempt 2
        // and starts EngineService.
        assertEquals("recovery_attempt 2", entry.getString("event") + " " + entry.getInt("recovery_attempt"));
        assertEquals(EngineService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void recoveryDoesNothingWhenUserTurnedVpnOff() {
        VpnResilienceStore.saveConnectionIntent(app, false);
        recover();
        // With the user's intent off, no service is started and nothing is journaled or counted.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, prefs.getAll().size()); // the flag just saved
    }
}
