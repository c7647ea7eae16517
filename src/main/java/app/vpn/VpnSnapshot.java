/*
 * An immutable value describing the VPN state at one moment: the status, whether the service and
 * the engine run, and whether the user asked for it. It has equality over all four fields and a
 * map form.
 */
package app.vpn;

import kotlin.collections.MapsKt;

import java.util.Map;

import app.status.ServiceStatus;

import kotlin.Pair;

public final class VpnSnapshot {
    public final boolean engineRunning;
    public final boolean serviceRunning;
    public final ServiceStatus status;
    public final boolean userRequested;

    public VpnSnapshot(ServiceStatus status, boolean serviceRunning, boolean engineRunning, boolean userRequested) {
        // getClass() throws NullPointerException for a null status, so every snapshot has one.
        status.getClass();
        this.status = status;
        this.serviceRunning = serviceRunning;
        this.engineRunning = engineRunning;
        this.userRequested = userRequested;
    }

    public final Map toMap() {
        boolean serviceRunning = this.serviceRunning;
        ServiceStatus serviceStatus = this.status;
        boolean engineRunning = this.engineRunning;
        // tunnelActive is derived and is true only when the service and engine both run and the
        // status is Started; for example, Started with engineRunning false gives false. statusCode
        // is the enum ordinal.
        return MapsKt.mapOf(new Pair[]{new Pair("status", serviceStatus.name()), new Pair("statusCode", Integer.valueOf(serviceStatus.ordinal())), new Pair("serviceRunning", Boolean.valueOf(serviceRunning)), new Pair("engineRunning", Boolean.valueOf(engineRunning)), new Pair("tunnelActive", Boolean.valueOf(serviceRunning && engineRunning && serviceStatus == ServiceStatus.Started)), new Pair("userRequested", Boolean.valueOf(this.userRequested))});
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnSnapshot)) {
            return false;
        }
        VpnSnapshot vpnSnapshot = (VpnSnapshot) obj;
        // The status is compared by identity, which is enough for enum constants.
        return this.status == vpnSnapshot.status && this.serviceRunning == vpnSnapshot.serviceRunning && this.engineRunning == vpnSnapshot.engineRunning && this.userRequested == vpnSnapshot.userRequested;
    }

    @Override
    public final int hashCode() {
        // A 31-based combination in the field order status, serviceRunning, engineRunning,
        // userRequested, covering the same fields that equals compares.
        return Boolean.hashCode(this.userRequested) + ((Boolean.hashCode(this.engineRunning) + ((Boolean.hashCode(this.serviceRunning) + (this.status.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ActualVpnSnapshot(status=" + this.status + ", serviceRunning=" + this.serviceRunning + ", engineRunning=" + this.engineRunning + ", userRequested=" + this.userRequested + ')';
    }
}
