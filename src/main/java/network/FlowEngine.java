package network;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * One run of the migrations on a first read: transformBlock over the data, a versioned write when
 * they changed it, then the clean-ups of those that ran. Its state between suspensions is kept
 * here, so each run takes a new FlowEngine.
 */
public final class FlowEngine {
    public final SessionEngine engine;
    public final List transforms;
    public final ArrayList cleanUps = new ArrayList();
    public java.lang.Object data;
    public int nextCleanUp;

    public FlowEngine(SessionEngine engine, List transforms) {
        this.engine = engine;
        this.transforms = transforms;
    }

    public final java.lang.Object runFlows(java.lang.Object data, java.lang.Object continuation) {
        ChainedContinuation c;
        if (continuation instanceof ChainedContinuation && (((ChainedContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            c = (ChainedContinuation) continuation;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new ChainedContinuation(this, (ContinuationImpl) continuation);
        }
        java.lang.Object result = c.getResult;
        java.lang.Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (c.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                this.data = data;
                c.label = 1;
                result = NetworkCallbackFlowKt.transformBlock(transforms, cleanUps).invoke(data, c);
                if (result == suspended) {
                    return suspended;
                }
                // fall through
            case 1:
                ResultKt.throwOnFailure(result);
                if (!Intrinsics.areEqual(result, this.data)) {
                    this.data = result;
                    c.label = 2;
                    // Written before any clean-up removes the values at their source.
                    if (RequestIdCounterKt.versionedWriteBlock(new Ref.IntRef(), engine, result, false).invoke(engine.writer, c) == suspended) {
                        return suspended;
                    }
                }
                // fall through
            case 2:
            case 3:
                ResultKt.throwOnFailure(result);
                while (nextCleanUp < cleanUps.size()) {
                    c.label = 3;
                    if (((Function1) cleanUps.get(nextCleanUp++)).invoke(c) == suspended) {
                        return suspended;
                    }
                }
                return this.data;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
