/*
 * Log client of the engine: a ClientCommand of type Log whose every start() hands session events
 * to a new LogHandler.
 */
package app.command;

import app.vpn.VpnService;

import kotlinx.coroutines.CoroutineScope;

public final class LogCommand extends ClientCommand {
    public LogCommand(CoroutineScope scope, VpnService plugin) {
        super(scope, plugin, CommandType.Log);
    }

    @Override
    protected final CommandEventHandler handler() {
        return new LogHandler(this);
    }
}
