// Stand-in for libbox's command client.
package io.nekohasekai.libbox;

import java.util.concurrent.ScheduledFuture;

import go.Seq;

public final class CommandClient {
    public final int refnum;
    public final CommandClientHandler handler;
    public final CommandClientOptions options;
    volatile CommandServer server;
    volatile ScheduledFuture<?> task;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
        this.refnum = Seq.addRef(this);
    }

    /** Registers with the running command server; throws when none runs. */
    public void connect() throws Exception {
        CommandServer s = CommandServer.get();
        if (s == null) {
            throw new Exception("command server not running");
        }
        server = s;
        s.add(this);
    }

    public void disconnect() throws Exception {
        CommandServer s = server;
        server = null;
        if (s != null && s.remove(this)) {
            handler.disconnected("disconnected");
        }
    }
}
