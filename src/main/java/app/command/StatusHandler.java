package app.command;

import android.os.Handler;
import android.os.Looper;

import io.nekohasekai.libbox.StatusMessage;

import java.util.Map;

import app.util.collections.p_2;

import app.vpn.DeliverTask;
import app.vpn.PluginContext;

import service.ServiceLauncher;

import z1.b_2;

public final class StatusHandler implements CommandEventHandler {
	public final StatusOwner owner;

	public StatusHandler(StatusOwner owner) {
		this.owner = owner;
	}

	@Override
	public void onStatus(StatusMessage status) {
		PluginContext ctx = owner.plugin;
		// The baseline is taken from the first status with a nonzero uplink total, and only while
		// both baselines are still zero. For example, totals of 5,000 at capture and 7,500 later
		// give a sessionUplink of 2,500.
		if (ctx.sessionUplinkBaseline == 0L && ctx.sessionDownlinkBaseline == 0L && status.getUplinkTotal() > 0L) {
			ctx.sessionUplinkBaseline = status.getUplinkTotal();
			ctx.sessionDownlinkBaseline = status.getDownlinkTotal();
		}
		// Until a baseline is set, the session values equal the raw totals.
		long sessionUp = status.getUplinkTotal() - ctx.sessionUplinkBaseline;
		long sessionDown = status.getDownlinkTotal() - ctx.sessionDownlinkBaseline;
		Map<String, ?> stats = p_2.N(new b_2[] {
				new b_2("uplinkSpeed", status.getUplink()),
				new b_2("downlinkSpeed", status.getDownlink()),
				new b_2("uplinkTotal", status.getUplinkTotal()),
				new b_2("downlinkTotal", status.getDownlinkTotal()),
				new b_2("connectionsIn", status.getConnectionsIn()),
				new b_2("connectionsOut", status.getConnectionsOut()),
				new b_2("sessionUplink", sessionUp),
				new b_2("sessionDownlink", sessionDown),
				new b_2("sessionTotal", sessionUp + sessionDown),
				new b_2("formattedUplinkSpeed", ServiceLauncher.formatBytes(status.getUplink()).concat("/s")),
				new b_2("formattedDownlinkSpeed", ServiceLauncher.formatBytes(status.getDownlink()).concat("/s")),
				new b_2("formattedUplinkTotal", ServiceLauncher.formatBytes(status.getUplinkTotal())),
				new b_2("formattedDownlinkTotal", ServiceLauncher.formatBytes(status.getDownlinkTotal())),
				new b_2("formattedSessionUplink", ServiceLauncher.formatBytes(sessionUp)),
				new b_2("formattedSessionDownlink", ServiceLauncher.formatBytes(sessionDown)),
				new b_2("formattedSessionTotal", ServiceLauncher.formatBytes(sessionUp + sessionDown))
		});
		ctx.statusFlow.b(null, stats);
		// The same map instance goes to statusFlow and to the main-thread delivery.
		new Handler(Looper.getMainLooper()).post(new DeliverTask(ctx, stats, 0));
	}
}
