/*
 * Pairs an untyped lifecycle object with a VpnService; both are set once in the constructor and
 * stay final.
 */
package app.service;

import app.vpn.VpnService;

public final class VpnLifecycleProvider {
    public final Object lifecycle;
    public final VpnService service;

    public VpnLifecycleProvider(Object lifecycle, VpnService service) {
        this.lifecycle = lifecycle;
        this.service = service;
    }
}
