/*
 * A suspend lambda taking two arguments: invoke builds a fresh task through create, which stores
 * the first argument in L$0, then runs invokeSuspend from label 0. If the block suspends, the same
 * task is resumed at label 1 and finishes there.
 */
package cache;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * The edit transform of one update: copies the current CacheStore, runs the block (a
 * suspend (CacheStore) -> Unit) on the copy and returns the copy frozen. L$0 holds the current
 * store, then the copy.
 */
public final class CacheTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Function2 block;
    public java.lang.Object L$0;
    public int label;

    public CacheTask(java.lang.Object block) {
        this(block, null);
    }

    private CacheTask(java.lang.Object block, Continuation $completion) {
        this.block = (Function2) block;
        super(2, $completion);
    }

    @Override
    public final java.lang.Object invoke(java.lang.Object p0, java.lang.Object p1) {
        // Each call works on its own task, so two updates running at once don't share L$0 or
        // label.
        return ((CacheTask) this.create(p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(java.lang.Object object, Continuation completion) {
        CacheTask task = new CacheTask(this.block, completion);
        task.L$0 = object;
        return task;
    }

    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object object) {
        switch (this.label) {
            case 0: {
                ResultKt.throwOnFailure(object);
                // The block edits the copy rather than the store it was handed, and L$0 now refers
                // to the copy.
                CacheStore copy = ((CacheStore) this.L$0).copy();
                this.L$0 = copy;
                // Set before the call so that a resume after a suspension enters case 1, which
                // reads the copy back from L$0.
                this.label = 1;
                if (this.block.invoke(copy, this) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                }
                break;
            }
            case 1:
                // A failure the block resumed with is rethrown here, so the copy is never frozen
                // or returned.
                ResultKt.throwOnFailure(object);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        CacheStore edited = (CacheStore) this.L$0;
        // Frozen only once the block has finished, whether it returned at once or resumed later.
        edited.freeze();
        return edited;
    }
}
