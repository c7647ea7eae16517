// Stand-in for libbox's status message: speeds since the last message, totals and connections.
package io.nekohasekai.libbox;

/**
 * Values are fixed at construction, unlike the libbox binding, which gives each field a setter.
 */
public final class StatusMessage {
    private final long uplink;
    private final long downlink;
    private final long uplinkTotal;
    private final long downlinkTotal;
    private final int connectionsIn;
    private final int connectionsOut;

    public StatusMessage(long uplink, long downlink, long uplinkTotal, long downlinkTotal, int connectionsIn, int connectionsOut) {
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
        this.connectionsIn = connectionsIn;
        this.connectionsOut = connectionsOut;
    }

    public long getUplink() { return uplink; }

    public long getDownlink() { return downlink; }

    public long getUplinkTotal() { return uplinkTotal; }

    public long getDownlinkTotal() { return downlinkTotal; }

    public int getConnectionsIn() { return connectionsIn; }

    public int getConnectionsOut() { return connectionsOut; }
}
