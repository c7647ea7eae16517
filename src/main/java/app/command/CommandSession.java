package app.command;

import bridge.CommandClientBridge;

import go.Seq;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientOptions;

import kotlin.NoWhenBranchMatchedException;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Manages a command client connection for a specific command type.
 * Handles the connection lifecycle.
 */
public final class CommandSession {
	public final CoroutineScope scope;
	public final CommandType commandType;
	public final CommandEventHandler handler;
	public final CommandClientBridge listener;
	public final Object lock = new Object();
	
	public CommandClient client;
	public volatile boolean connecting;
	
	public CommandSession(CoroutineScope scope, CommandType commandType, CommandEventHandler handler) {
        this.listener = new CommandClientBridge(6, this);
        this.scope = scope;
        this.commandType = commandType;
        this.handler = handler;
    }
	
    /**
     * Establishes connection to the command server.
     * Idempotent - safe to call multiple times.
     */
    public void connect() {
        synchronized (lock) {
            // Checking both flags under the lock makes repeat calls return early while a
            // connection is pending or already open.
            if (connecting || client != null) {
                return;
            }
            connecting = true;
        }
        
        // Clean up any existing client before creating new one
        disconnect();
        
        CommandClientOptions options = new CommandClientOptions();
        
        // Map CommandType to Command constants
        int command = switch (commandType) {
            case Status -> 1;
            case Groups, GroupOnly -> 5;
            case Log -> 0;
            case ClashMode -> 9;
            default -> throw new NoWhenBranchMatchedException();
        };
        
        options.setCommand(command);
        // 2000 × 1,000,000 = 2,000,000,000, which is two seconds when read as nanoseconds.
        options.setStatusInterval(2000L * 1000000L);
        
        CommandClient commandClient = new CommandClient(listener, options);
        
        // The connection runs asynchronously on scope, so connect returns before the client
        // exists.
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new ConnectAction(commandClient, this, null));
    }
	
    /**
     * Disconnects from the command server and cleans up resources.
     */
    public void disconnect() {
        CommandClient toClose;
        // The client is detached under the lock but closed outside it, so a slow disconnect never
        // blocks other callers.
        synchronized (lock) {
            toClose = client;
            client = null;
        }
        if (toClose != null) {
            // Failures are swallowed separately so that the reference is still released when
            // disconnect throws.
            try { toClose.disconnect(); } catch (Throwable ignored) {}
            try { Seq.destroyRef(toClose.refnum); } catch (Throwable ignored) {}
        }
    }
	
    /**
     * Returns the current connection status.
     */
    public boolean isConnected() {
        synchronized (lock) {
            // A session that is still connecting does not count as connected.
            return client != null && !connecting;
        }
    }
}
