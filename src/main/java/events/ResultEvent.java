/*
 * A Runnable carrying a kind and two values; run uses the kind to pick which value is the target.
 * Log lines and the whole log go to the plugin's log sink, and app lists and errors go to a
 * method-channel result.
 */
package events;

import java.util.List;

import app.events.StreamSink;

import app.vpn.VpnService;

import channels.MethodChannelResult;

/**
 * Main-looper deliveries: a log line (kind 2), installed apps (3), an error (4) or the whole log (5).
 */
public final class ResultEvent implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ResultEvent(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                // Kind 2 carries the plugin first and the line second; the line is dropped when no
                // sink is listening.
                StreamSink sink = ((VpnService) this.first).logSink;
                if (sink != null) {
                    sink.send(this.second);
                }
                break;
            }
            case 3:
                ((MethodChannelResult) this.first).success((List) this.second);
                break;
            case 4: {
                Exception error = (Exception) this.second;
                ((MethodChannelResult) this.first).error("GET_APPS_ERROR", error.getMessage(), null);
                break;
            }
            // Every kind other than 2, 3 and 4, such as 5, reads the plugin from second and the
            // log from first, the reverse of kind 2.
            default: {
                StreamSink sink = ((VpnService) this.second).logSink;
                if (sink != null) {
                    sink.send(this.first);
                }
                break;
            }
        }
    }
}
