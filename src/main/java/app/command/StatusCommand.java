/*
 * Status client of the engine: a ClientCommand of type Status whose every start() hands session
 * events to a new StatusHandler.
 */
package app.command;

import app.vpn.VpnService;

import kotlinx.coroutines.CoroutineScope;

public final class StatusCommand extends ClientCommand {
    public StatusCommand(CoroutineScope scope, VpnService plugin) {
        super(scope, plugin, CommandType.Status);
    }

    @Override
    protected final CommandEventHandler handler() {
        return new StatusHandler(this);
    }
}
