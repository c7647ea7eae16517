package linker;

import android.util.Log;

/**
 * Debug log of the native-library lookup.
 */
public final class LinkLogger {
    public void d(String format, Object[] args) {
        Log.d("LinkLogger", String.format(format, args));
    }
}
