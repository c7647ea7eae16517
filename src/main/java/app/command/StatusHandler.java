/*
 * Turns each periodic StatusMessage into a map of raw and human-readable traffic figures,
 * including counts since a baseline kept on VpnService. The map is pushed to trafficFlow and then
 * delivered on the main looper through a DeliverTask.
 */
package app.command;

import android.os.Handler;
import android.os.Looper;

import io.nekohasekai.libbox.StatusMessage;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import app.vpn.DeliverTask;
import app.vpn.VpnService;

import service.ServiceLauncher;

public final class StatusHandler implements CommandEventHandler {
	public final StatusCommand owner;

	public StatusHandler(StatusCommand owner) {
		this.owner = owner;
	}

	@Override
	public void onStatus(StatusMessage status) {
		VpnService ctx = owner.plugin;
		// The baseline is captured only once, on the first report with a positive uplink total
		// while both baselines are still zero. If the first reports carry a zero uplink total, no
		// baseline is taken and the session figures equal the raw totals.
		if (ctx.sessionUplinkBaseline == 0L && ctx.sessionDownlinkBaseline == 0L && status.getUplinkTotal() > 0L) {
			ctx.sessionUplinkBaseline = status.getUplinkTotal();
			ctx.sessionDownlinkBaseline = status.getDownlinkTotal();
		}
		// For example, a first report of 5000 up and 12000 down sets the baselines and yields 0
		// and 0. A later report of 8000 and 20000 gives sessionUp 3000 and sessionDown 8000.
		long sessionUp = status.getUplinkTotal() - ctx.sessionUplinkBaseline;
		long sessionDown = status.getDownlinkTotal() - ctx.sessionDownlinkBaseline;
		// Speed entries get "/s" appended to the formatBytes text, while total and session entries
		// use the plain formatted size.
		Map<String, ?> stats = MapsKt.mapOf(new Pair[] {
				new Pair("uplinkSpeed", status.getUplink()),
				new Pair("downlinkSpeed", status.getDownlink()),
				new Pair("uplinkTotal", status.getUplinkTotal()),
				new Pair("downlinkTotal", status.getDownlinkTotal()),
				new Pair("connectionsIn", status.getConnectionsIn()),
				new Pair("connectionsOut", status.getConnectionsOut()),
				new Pair("sessionUplink", sessionUp),
				new Pair("sessionDownlink", sessionDown),
				new Pair("sessionTotal", sessionUp + sessionDown),
				new Pair("formattedUplinkSpeed", ServiceLauncher.formatBytes(status.getUplink()).concat("/s")),
				new Pair("formattedDownlinkSpeed", ServiceLauncher.formatBytes(status.getDownlink()).concat("/s")),
				new Pair("formattedUplinkTotal", ServiceLauncher.formatBytes(status.getUplinkTotal())),
				new Pair("formattedDownlinkTotal", ServiceLauncher.formatBytes(status.getDownlinkTotal())),
				new Pair("formattedSessionUplink", ServiceLauncher.formatBytes(sessionUp)),
				new Pair("formattedSessionDownlink", ServiceLauncher.formatBytes(sessionDown)),
				new Pair("formattedSessionTotal", ServiceLauncher.formatBytes(sessionUp + sessionDown))
		});
		// Called synchronously on the thread that received onStatus, so trafficFlow is updated
		// before the main-thread delivery below is queued.
		ctx.trafficFlow.updateState(null, stats);
		// The same map instance goes to trafficFlow and to the main-thread delivery.
		new Handler(Looper.getMainLooper()).post(new DeliverTask(ctx, stats, 0));
	}
}
