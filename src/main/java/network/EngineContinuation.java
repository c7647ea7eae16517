/*
 * Continuation for ConfigEngine.initializeCache. On resumption it stores the delivered value and
 * calls initializeCache again with itself, so the method continues from its saved label.
 */
package network;

import app.flow.StateHolder;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EngineContinuation extends ContinuationImpl {
    /**
     * L$0 and L$1 keep a ConfigEngine and a StateHolder alive across suspension points.
     */
    public ConfigEngine L$0;
    public StateHolder L$1;
    public int label;
    public final ConfigEngine this$0;
    public java.lang.Object getResult;

    public EngineContinuation(ConfigEngine $this, ContinuationImpl continuation2) {
        this.this$0 = $this;
        super(continuation2);
    }

    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object object) {
        this.getResult = object;
        // The sign bit marks the continuation as resumed.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.initializeCache(this);
    }
}
