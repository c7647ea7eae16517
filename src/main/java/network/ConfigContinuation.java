/*
 * Continuation for SessionEngine's storeConfig suspend method, which it reaches through the
 * access$storeConfig bridge. Each resumption stores the incoming value and calls that method again
 * with itself, so it continues from its saved label.
 */
package network;

import kotlinx.coroutines.CompletableDeferred;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConfigContinuation extends ContinuationImpl {
    /**
     * L$0 to L$2 keep the method's locals alive between one suspension and the next resumption.
     */
    public java.lang.Object L$0;
    public SessionEngine L$1;
    public CompletableDeferred L$2;
    public int label;
    public final SessionEngine this$0;
    public java.lang.Object getResult;

    public ConfigContinuation(SessionEngine $this, ContinuationImpl continuation2) {
        this.this$0 = $this;
        super(continuation2);
    }

    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object object) {
        this.getResult = object;
        // The sign bit marks the continuation as resumed.
        this.label |= Integer.MIN_VALUE;
        return SessionEngine.access$storeConfig(this.this$0, null, this);
    }
}
