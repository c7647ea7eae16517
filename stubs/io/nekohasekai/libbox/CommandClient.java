// Stand-in for libbox's command client.
package io.nekohasekai.libbox;

public final class CommandClient {
    public final int refnum;
    public final CommandClientHandler handler;
    public final CommandClientOptions options;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.refnum = 0;
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        throw new Exception("command server not running");
    }

    public void disconnect() throws Exception {
    }
}
