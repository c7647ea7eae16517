// Stand-in for libbox's command server: one per process, serving status and log clients.
package io.nekohasekai.libbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class CommandServer {
    public static final int COMMAND_LOG = 0;
    public static final int COMMAND_STATUS = 1;

    private static CommandServer current;

    public final BoxService service;
    private final List<CommandClient> clients = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "command-server");
        t.setDaemon(true);
        return t;
    });

    private CommandServer(BoxService service) {
        this.service = service;
    }

    /** Starts the process's command server for service, closing the one that ran before. */
    public static CommandServer start(BoxService service) {
        CommandServer old;
        CommandServer server = new CommandServer(service);
        synchronized (CommandServer.class) {
            old = current;
            current = server;
        }
        if (old != null) old.close();
        return server;
    }

    /** The running command server, or null. */
    public static synchronized CommandServer get() {
        return current;
    }

    public void close() {
        synchronized (CommandServer.class) {
            if (current == this) current = null;
        }
        timer.shutdownNow();
        for (CommandClient client : clients) {
            if (remove(client)) {
                client.server = null;
                client.handler.disconnected("command server closed");
            }
        }
    }

    /**
     * Clients are served in process and called back directly, where libbox serves them over a
     * local socket.
     */
    void add(CommandClient client) {
        clients.add(client);
        client.handler.connected();
        CommandClientOptions options = client.options;
        if (options.getCommand() == COMMAND_LOG) {
            client.handler.clearLogs();
            for (String line : service.getLogs()) client.handler.writeLog(line);
        } else if (options.getCommand() == COMMAND_STATUS) {
            long[] last = {service.getUplinkTotal(), service.getDownlinkTotal()};
            long interval = options.getStatusInterval();
            client.task = timer.scheduleAtFixedRate(() -> {
                long up = service.getUplinkTotal();
                long down = service.getDownlinkTotal();
                // Speeds are bytes per second: the bytes since the last tick over the interval.
                StatusMessage message = new StatusMessage((up - last[0]) * 1_000_000_000L / interval,
                        (down - last[1]) * 1_000_000_000L / interval, up, down,
                        service.getConnectionsIn(), service.getConnectionsOut());
                last[0] = up;
                last[1] = down;
                client.handler.writeStatus(message);
            }, interval, interval, TimeUnit.NANOSECONDS);
        }
    }

    boolean remove(CommandClient client) {
        if (client.task != null) client.task.cancel(false);
        return clients.remove(client);
    }

    void writeLog(String line) {
        for (CommandClient client : clients) {
            if (client.options.getCommand() == COMMAND_LOG) client.handler.writeLog(line);
        }
    }
}
