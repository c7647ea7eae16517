/*
 * A single coroutine class whose kind picks the suspend body it runs: startup and stop come from
 * VpnService, and status reads also get a method result to answer. label 0 calls the body with
 * this object as its continuation. If the body suspends, the coroutine resumes with label 1, where
 * only a failure is rethrown before returning Unit.
 */
package app.vpn;

import channels.MethodChannelResult;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * One suspend body per kind: 0 sendInitialStatus, 1 runStartup, 2 runStop, 3 and 4 readStatus in
 * mode 0 or 1 answering the result.
 */
public final class VpnStartupCoordinator extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    public final VpnService service;
    public final MethodChannelResult result;
    public int label;

    public VpnStartupCoordinator(VpnService service, Continuation $completion, int kind) {
        // Used for kinds 0 to 2, which have no method result to answer.
        this(service, null, $completion, kind);
    }

    public VpnStartupCoordinator(VpnService service, MethodChannelResult result, Continuation $completion, int kind) {
        this.kind = kind;
        this.service = service;
        this.result = result;
        super(2, $completion);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Copies kind, service and result, so a new instance runs the same body.
        return new VpnStartupCoordinator(this.service, this.result, completion, this.kind);
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        return ((VpnStartupCoordinator) create(p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (this.label) {
            case 0: {
                ResultKt.throwOnFailure(object);
                // Set before the call, so a suspended body resumes in case 1 instead of starting
                // again.
                this.label = 1;
                Object outcome;
                switch (this.kind) {
                    case 0:
                        outcome = VpnStartupCoordinatorKt.sendInitialStatus(this.service, this);
                        break;
                    case 1:
                        outcome = VpnStartupCoordinatorKt.runStartup(this.service, this);
                        break;
                    case 2:
                        outcome = VpnStartupCoordinatorKt.runStop(this.service, this);
                        break;
                    case 3:
                        outcome = VpnStatusReaderKt.readStatus(this.service, 0, this.result, this);
                        break;
                    // Any kind other than 0 to 3 reads the status in mode 1.
                    default:
                        outcome = VpnStatusReaderKt.readStatus(this.service, 1, this.result, this);
                        break;
                }
                if (outcome == suspended) {
                    return suspended;
                }
                break;
            }
            case 1:
                ResultKt.throwOnFailure(object);
                break;
            default:
                // Any label other than 0 or 1 means the coroutine was resumed out of order.
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
