package app.command;

import io.nekohasekai.libbox.StatusMessage;

/**
 * Every callback defaults to a no-op, so an implementation overrides only the events it consumes.
 */
public interface CommandEventHandler {
    /**
     * Called when client successfully connects to the command server.
     */
    default void onConnected() {}

    /**
     * Called when client disconnects from the command server.
     */
    default void onDisconnected() {}

    /**
     * Called periodically with status updates.
     */
    default void onStatus(StatusMessage status) {}

    /**
     * Called when a new log line is received.
     */
    default void onLog(String message) {}

    /**
     * Called when logs should be cleared.
     */
    default void onClearLogs() {}
}
