/*
 * Handles events from the log command stream. Each new line is appended to VpnService's shared
 * logBuffer, and a clear empties it, both under a lock on that buffer. Each event is then
 * announced to the main looper through a ResultEvent.
 */
package app.command;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.vpn.VpnService;

import events.ResultEvent;

import java.util.Collections;

public final class LogHandler implements CommandEventHandler {
    public final LogCommand owner;

    public LogHandler(LogCommand owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected() {
        Log.d("FlutterSingboxPlugin", "Log client connected");
    }

    @Override
    public void onLog(String message) {
        VpnService ctx = owner.plugin;
        synchronized (ctx.logBuffer) {
            ctx.logBuffer.add(message);
            // A loop rather than a single check drops as many of the oldest lines as needed, so
            // the buffer still shrinks to the limit if maxLogLines was lowered; with a limit of 3
            // and 4 lines after the add, one line is removed.
            while (ctx.logBuffer.size() > ctx.maxLogLines) {
                ctx.logBuffer.removeFirst();
            }
        }
        // The post happens after the buffer lock is released and carries the new line itself, not
        // a copy of the buffer.
        new Handler(Looper.getMainLooper()).post(new ResultEvent(2, ctx, message));
    }

    @Override
    public void onClearLogs() {
        VpnService ctx = owner.plugin;
        Log.d("FlutterSingboxPlugin", "Clearing logs");
        synchronized (ctx.logBuffer) {
            ctx.logBuffer.clear();
        }
        new Handler(Looper.getMainLooper()).post(new ResultEvent(5, Collections.emptyList(), ctx));
    }

    @Override
    public void onDisconnected() {
        Log.d("FlutterSingboxPlugin", "Log client disconnected");
    }
}
