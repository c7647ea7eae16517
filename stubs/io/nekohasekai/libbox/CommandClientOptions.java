// Stand-in for libbox's command client options.
package io.nekohasekai.libbox;

public final class CommandClientOptions {
    private int command;
    private long statusInterval;

    public void setCommand(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    public void setStatusInterval(long statusInterval) {
        this.statusInterval = statusInterval;
    }

    public long getStatusInterval() {
        return statusInterval;
    }
}
