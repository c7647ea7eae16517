// Stand-in for libbox's box service: the in-process engine, made from its config JSON.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class BoxService {
    public final JSONObject config;
    private final List<String> logs = new ArrayList<>();
    private final AtomicLong uplinkTotal = new AtomicLong();
    private final AtomicLong downlinkTotal = new AtomicLong();
    private volatile boolean running;

    /** Throws JSONException when the config is not a JSON object. */
    public BoxService(String configJson) throws JSONException {
        config = new JSONObject(configJson);
    }

    public void start() {
        log("INFO engine: starting");
        running = true;
        log("INFO engine: started");
    }

    public void close() {
        running = false;
    }

    public boolean isRunning() { return running; }

    /** Counts traffic that passed the engine, in bytes. */
    public void addTraffic(long uplink, long downlink) {
        uplinkTotal.addAndGet(uplink);
        downlinkTotal.addAndGet(downlink);
    }

    public long getUplinkTotal() { return uplinkTotal.get(); }

    public long getDownlinkTotal() { return downlinkTotal.get(); }

    // The in-process engine opens no connections of its own.
    public int getConnectionsIn() { return 0; }

    public int getConnectionsOut() { return 0; }

    /** Appends a line to the log and hands it to the log clients of the command server. */
    public void log(String line) {
        synchronized (logs) {
            logs.add(line);
        }
        CommandServer server = CommandServer.get();
        if (server != null && server.service == this) {
            server.writeLog(line);
        }
    }

    public List<String> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }
}
