/*
 * Receives the libbox command client's callbacks and forwards each one to the handler of the
 * session it was built for. Status messages and log lines pass through unchanged. The client
 * itself is held by the session.
 */
package bridge;

import app.command.CommandSession;

import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.StatusMessage;

/**
 * Hands each callback of the engine's command client to the session's handler.
 */
public final class CommandClientBridge implements CommandClientHandler {
    public final int kind;
    public final CommandSession session;

    public CommandClientBridge(int kind, CommandSession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void connected() {
        this.session.handler.onConnected();
    }

    @Override
    public final void disconnected(String message) {
        // The disconnect message is not passed on; onDisconnected takes no arguments.
        this.session.handler.onDisconnected();
    }

    @Override
    public final void writeStatus(StatusMessage message) {
        this.session.handler.onStatus(message);
    }

    @Override
    public final void writeLog(String message) {
        this.session.handler.onLog(message);
    }

    @Override
    public final void clearLogs() {
        this.session.handler.onClearLogs();
    }
}
