/*
 * Continuation for VpnService.runSuspended: when resumed, it stores the result, flags the resume
 * in resumeState, and calls runSuspended again with itself so execution continues from the
 * suspension point.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeContinuation extends ContinuationImpl {
    public int resumeState;
    public Object result;
    public final VpnService service;

    public ResumeContinuation(VpnService vpnService, ContinuationImpl completion) {
        super(completion);
        this.service = vpnService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks that the suspended call is being resumed.
        this.resumeState |= Integer.MIN_VALUE;
        return VpnService.runSuspended(this.service, this);
    }
}
