/*
 * Two static helpers: one formats byte counts, the other starts a service in the way the Android
 * version allows.
 */
package service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

public final class ServiceLauncher {
    /**
     * Bytes in B, KB, MB, GB or TB, steps of 1024 and one decimal above bytes: 1536 gives "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Stops at TB, so 2^50 bytes gives "1024.0 TB" rather than moving to a larger unit.
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static void startService(Context context, Intent intent) {
        // From API 26 the service is started in the foreground, and it must then show its
        // notification soon after.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
