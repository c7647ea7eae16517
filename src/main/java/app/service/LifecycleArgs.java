/*
 * Holds a lifecycle object and a VpnService together; both references are fixed at construction.
 */
package app.service;

import app.vpn.VpnService;

public final class LifecycleArgs {
    public final Object lifecycle;
    public final VpnService service;

    public LifecycleArgs(Object lifecycle, VpnService service) {
        this.lifecycle = lifecycle;
        this.service = service;
    }
}
