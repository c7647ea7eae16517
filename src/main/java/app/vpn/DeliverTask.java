/*
 * A Runnable that hands a stored map to one of the service's sinks when it runs: kind 0 goes to
 * the traffic sink, and any other kind goes to the status sink followed by a Stopped status
 * report.
 */
package app.vpn;

import java.util.Map;

import app.events.StreamSink;

import app.status.ServiceStatus;

/**
 * Delivers a payload to the traffic sink (kind 0) or to the status sink followed by a Stopped status.
 */
public final class DeliverTask implements Runnable {
    public final int kind;
    public final VpnService service;
    public final Object payload;

    public DeliverTask(VpnService vpnService, Map map, int i) {
        this.kind = i;
        this.service = vpnService;
        this.payload = map;
    }

    @Override
    public final void run() {
        // Either sink may be null when no listener is attached, and the payload is then dropped,
        // but a non-zero kind still reports Stopped.
        switch (this.kind) {
            case 0:
                StreamSink trafficSink = this.service.trafficSink;
                if (trafficSink != null) {
                    trafficSink.send(this.payload);
                }
                break;
            default:
                StreamSink statusSink = this.service.statusSink;
                if (statusSink != null) {
                    statusSink.send(this.payload);
                }
                this.service.sendStatus(ServiceStatus.Stopped, null);
                break;
        }
    }
}
