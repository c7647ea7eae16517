/*
 * Saves the value FlowEngine.runFlows is resumed with, then calls runFlows again with itself as
 * the continuation so the method can pick up from its saved label.
 */
package network;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ChainedContinuation extends ContinuationImpl {
    public int label;
    public final FlowEngine this$0;
    public java.lang.Object getResult;

    public ChainedContinuation(FlowEngine $this, ContinuationImpl continuation2) {
        this.this$0 = $this;
        super(continuation2);
    }

    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object object) {
        this.getResult = object;
        // The sign bit marks the continuation as resumed.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.runFlows(null, this);
    }
}
