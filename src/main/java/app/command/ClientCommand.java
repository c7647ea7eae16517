/*
 * Base class for the engine's command clients. start() opens a new CommandSession built around the
 * subclass's handler(), and stop() disconnects it. The state Job marks the running span: it is
 * active only between those two calls. Both methods are synchronized on the command, so a start
 * and a stop can't interleave.
 */
package app.command;

import app.vpn.VpnService;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * A command client of the engine that runs between start() and stop(); state is active meanwhile.
 */
public abstract class ClientCommand {
    public final CoroutineScope scope;
    public final VpnService plugin;
    public final CommandType type;
    public Job state;
    public CommandSession session;

    protected ClientCommand(CoroutineScope scope, VpnService plugin, CommandType type) {
        this.scope = scope;
        this.plugin = plugin;
        this.type = type;
        // A fresh Job that is cancelled at once, so state reads as inactive until the first
        // start().
        this.state = JobKt.Job(null);
        this.state.cancel(null);
    }

    protected abstract CommandEventHandler handler();

    public final synchronized void start() {
        this.state = JobKt.Job(null);
        this.session = new CommandSession(this.scope, this.type, handler());
        this.session.connect();
    }

    public final synchronized void stop() {
        // If the command was never started, or is stopped twice, the disconnect is skipped and
        // only the already-cancelled job is cancelled again.
        if (this.session != null) {
            this.session.disconnect();
            this.session = null;
        }
        this.state.cancel(null);
    }
}
