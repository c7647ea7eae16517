/*
 * Continuation for SessionEngine's registerStateFlow, which it reaches through the
 * access$registerStateFlow bridge. Each resumption keeps the incoming value and calls that method
 * again with itself, so it continues from its saved label.
 */
package network;

import app.flow.StateHolder;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ServiceContinuation extends ContinuationImpl {
    /**
     * L$0 and L$1 keep a SessionEngine and a StateHolder alive across suspension points.
     */
    public SessionEngine L$0;
    public StateHolder L$1;
    public int label;
    public final SessionEngine this$0;
    public java.lang.Object getResult;

    public ServiceContinuation(SessionEngine $this, ContinuationImpl continuation2) {
        this.this$0 = $this;
        super(continuation2);
    }

    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object object) {
        this.getResult = object;
        // The sign bit marks the continuation as resumed.
        this.label |= Integer.MIN_VALUE;
        return SessionEngine.access$registerStateFlow(this.this$0, this);
    }
}
