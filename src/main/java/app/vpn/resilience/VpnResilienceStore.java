/*
 * Keeps VPN recovery state in the "fenlazo_vpn_resilience" preferences: a JSON journal of recent
 * events, a recovery attempt counter, the user's connection intent and the last stop reason. Free
 * text passes through sanitize before it is stored. Each journal entry also records the network
 * type, selected server and attempt count. The connection intent is written to both this file and
 * "singbox_config", and reads fall back to the latter. resetRecovery zeroes the counter and
 * cancels a pending recovery alarm.
 */
package app.vpn.resilience;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import app.runtime.ConfigManager;
import app.util.collections.Requirements;

import com.tecclub.flutter_singbox.config.VpnRecoveryReceiver;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import result.FailureHolder;
import result.ResultChecker;

/**
 * Holds VPN recovery state in the "fenlazo_vpn_resilience" preferences file. The journal is updated
 * under this instance's lock.
 */
public final class VpnResilienceStore {
    public static final VpnResilienceStore INSTANCE = new VpnResilienceStore();

    // Replaces every character outside the allowed set with '?' and cuts the result to maxLength.
    public static String sanitize(String value, int maxLength) {
        Pattern pattern = Pattern.compile("[^A-Za-z0-9А-Яа-я _.:/+\\-]");
        // Example: sanitize("a#b", 2) first yields "a?b", then is cut to "a?"; text shorter than
        // maxLength is kept whole.
        String sanitized = pattern.matcher(value).replaceAll("?");
        if (maxLength >= 0) {
            int length = sanitized.length();
            return sanitized.substring(0, maxLength > length ? length : maxLength);
        }
        // A negative length goes to Requirements.fail; null is returned only if that call returns.
        Requirements.fail("Requested character count ", maxLength, " is less than zero.");
        return null;
    }

    /**
     * The method is synchronized, and recordEvent goes through INSTANCE. As a result, appends made
     * through that instance never interleave their read and rewrite of the journal.
     */
    public final synchronized void appendJournalEntry(Context context, String event, String reason) {
        try {
            Object value;
            JSONObject entry;
            context.getClass();
            reason.getClass();
            SharedPreferences sharedPreferences = context.getSharedPreferences("fenlazo_vpn_resilience", 0);
            try {
                String stored = sharedPreferences.getString("journal", "[]");
                // A missing key, a stored null or an unparsable value all lead to an empty journal
                // rather than an error.
                if (stored == null) {
                    stored = "[]";
                }
                value = new JSONArray(stored);
            } catch (Throwable th) {
                value = new FailureHolder(th);
            }
            JSONArray journal = (JSONArray) (ResultChecker.exceptionOrNull(value) != null ? new JSONArray() : value);
            JSONArray trimmed = new JSONArray();
            // Keep only the most recent entries so the journal stays bounded.
            int length = journal.length();
            // 149 kept entries plus the new one cap the journal at 150; with 200 stored, copying
            // starts at index 51.
            for (int index = Math.max(0, length - 149); index < length; index++) {
                trimmed.put(journal.opt(index));
            }
            entry = new JSONObject().put("timestamp_ms", System.currentTimeMillis()).put("event", sanitize(event, 48)).put("reason", sanitize(reason, 120)).put("network", getNetworkType(context));
            String server = context.getSharedPreferences("fenlazo_vpn_resilience", 0).getString("selected_server", "");
            trimmed.put(entry.put("server", server != null ? server : "").put("recovery_attempt", sharedPreferences.getInt("recovery_attempt", 0)));
            sharedPreferences.edit().putString("journal", trimmed.toString()).apply();
        } catch (JSONException e) {
            // Rethrown unchanged without being declared.
            throw sneakyThrow(e);
        }
    }

    public static boolean isUserRequestedConnection(Context context) {
        context.getClass();
        SharedPreferences sharedPreferences = context.getSharedPreferences("fenlazo_vpn_resilience", 0);
        // The flag saved in this file wins; started_by_user from "singbox_config" decides only
        // when none was saved here.
        return sharedPreferences.getBoolean("user_requested_connection",
                ConfigManager.getApplication().getSharedPreferences("singbox_config", 0).getBoolean("started_by_user", false));
    }

    public static String getNetworkType(Context context) {
        Object result;
        try {
            Object systemService = context.getSystemService("connectivity");
            systemService.getClass();
            ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // Transports are tested in a fixed order, so a network with both wifi and cellular
            // reports "wifi". No capabilities gives "none", and any thrown failure gives
            // "unknown".
            if (networkCapabilities == null) {
                result = "none";
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                result = "wifi";
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                result = "cellular";
            } else {
                result = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn" : "other";
            }
        } catch (Throwable th) {
            result = new FailureHolder(th);
        }
        return (String) (result instanceof FailureHolder ? "unknown" : result);
    }

    public static void recordEvent(Context context, String event) {
        INSTANCE.appendJournalEntry(context, event, "");
    }

    public static void resetRecovery(Context context) {
        Object systemService;
        context.getClass();
        context.getSharedPreferences("fenlazo_vpn_resilience", 0).edit().putInt("recovery_attempt", 0).apply();
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent. The
        // alarm is therefore cancelled only when one with request code 7312 for this receiver
        // already exists.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 7312, new Intent(context, VpnRecoveryReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (broadcast != null) {
            systemService = context.getSystemService("alarm");
            systemService.getClass();
            ((AlarmManager) systemService).cancel(broadcast);
            broadcast.cancel();
        }
    }

    public static void saveConnectionIntent(Context context, boolean requested) {
        context.getClass();
        context.getSharedPreferences("fenlazo_vpn_resilience", 0).edit().putBoolean("user_requested_connection", requested).apply();
        try {
            // If this second write fails, the flag in this file stays saved and the error is only
            // logged.
            ConfigManager.getApplication().getSharedPreferences("singbox_config", 0).edit().putBoolean("started_by_user", requested).apply();
        } catch (Exception e) {
            Log.e("SimpleConfigManager", "Failed to save started-by-user setting", e);
        }
    }

    public static void saveLastStopReason(Context context, String reason) {
        context.getClass();
        reason.getClass();
        context.getSharedPreferences("fenlazo_vpn_resilience", 0).edit().putString("last_stop_reason", sanitize(reason, 120)).apply();
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
