/*
 * Continuation for Engine.copyStream. Each resumption records the delivered value, marks itself
 * resumed and calls copyStream again with itself, so the method continues from its saved label.
 */
package network;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.io.FileOutputStream;

public final class FileStreamContinuation extends ContinuationImpl {
    /**
     * Both FileOutputStream slots hold streams across a suspension so copyStream can still use
     * them after it resumes.
     */
    public FileOutputStream L$0;
    public FileOutputStream L$1;
    public int label;
    public final Engine this$0;
    public java.lang.Object getResult;

    public FileStreamContinuation(Engine $this, ContinuationImpl continuation2) {
        this.this$0 = $this;
        super(continuation2);
    }

    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object object) {
        this.getResult = object;
        // The sign bit marks the continuation as resumed.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.copyStream(null, this);
    }
}
