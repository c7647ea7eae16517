/*
 * Supplies a lazily built helper chosen by kind: 0 gives a context provider, 1 a status command, 2
 * a log command, and anything else a lifecycle provider. source is a VpnService for kinds 0 to 2
 * and LifecycleArgs otherwise.
 */
package app.vpn;

import android.content.Context;

import app.command.LogCommand;
import app.command.StatusCommand;

import app.function.Factory;

import app.service.LifecycleArgs;
import app.service.VpnContextProvider;
import app.service.VpnLifecycleProvider;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds the lazily created helpers; {@code kind} selects which one.
 */
public final class ProviderFactory implements Factory {
    public final int kind;
    public final Object source;

    public ProviderFactory(int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                VpnService vpnService = (VpnService) this.source;
                Context context = vpnService.context;
                // Kind 0 needs the service's context to be set already; if it is still null, the
                // Kotlin intrinsic throws an uninitialized-property exception, so the following
                // throw is never reached.
                if (context != null) {
                    return new VpnContextProvider(context, vpnService);
                }
                // The context has not been set yet.
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            case 1:
                VpnService vpnService2 = (VpnService) this.source;
                // Both commands run in the service's own coroutine scope.
                return new StatusCommand(vpnService2.scope, vpnService2);
            case 2:
                VpnService vpnService3 = (VpnService) this.source;
                return new LogCommand(vpnService3.scope, vpnService3);
            default:
                LifecycleArgs lifecycleArgs = (LifecycleArgs) this.source;
                var lifecycle = lifecycleArgs.lifecycle;
                return new VpnLifecycleProvider(lifecycle, lifecycleArgs.service);
        }
    }
}
