/*
 * initializeCache is a state machine on EngineContinuation. Label 0 reads and parses the file,
 * label 1 resumes after a suspended parse, and label 2 resumes after the migrations. Each path
 * that finishes stores a CacheEntry in the engine's cache through cacheData.
 */
package network;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import app.flow.StateHolder;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.io.FilesKt;

/**
 * The first read of a store: reads the file, runs the migrations over its data and caches the
 * result. A file that can't be read leaves ErrorResultWithState (the next read tries again), one
 * that can't be parsed leaves ErrorResult.
 */
public final class ConfigEngine {
    public final SessionEngine engine;
    public final File file;
    public final Serializer serializer;
    public final List transforms;

    public ConfigEngine(SessionEngine engine, File file, Serializer serializer, List transforms) {
        this.engine = engine;
        this.file = file;
        this.serializer = serializer;
        this.transforms = transforms;
    }

    public final java.lang.Object initializeCache(java.lang.Object continuation) {
        EngineContinuation c;
        // A continuation whose label has the high bit set is this function's own, resumed after a
        // suspension; clearing the bit restores the label to resume at. Any other continuation is
        // the caller's and gets wrapped.
        if (continuation instanceof EngineContinuation && (((EngineContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            c = (EngineContinuation) continuation;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new EngineContinuation(this, (ContinuationImpl) continuation);
        }
        java.lang.Object result = c.getResult;
        java.lang.Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (c.label) {
            case 0: {
                ResultKt.throwOnFailure(result);
                c.L$0 = this;
                c.L$1 = engine.cache;
                // A missing file is not an error: the serializer's default value goes straight to
                // the migrations.
                if (!file.exists()) {
                    result = serializer.getDefaultValue();
                    break;
                }
                byte[] bytes;
                try {
                    bytes = FilesKt.readBytes(file);
                } catch (Throwable e) {
                    // The read error is cached together with the current version, then thrown to
                    // the caller.
                    c.L$1.setValue(new ErrorResultWithState(e, engine.coordinator.counter.getValue().get()));
                    throw e;
                }
                // Set before the parse so that a suspended readFrom resumes in case 1.
                c.label = 1;
                try {
                    result = serializer.readFrom(new ByteArrayInputStream(bytes), c);
                } catch (Throwable e) {
                    c.L$1.setValue(new ErrorResult(e));
                    throw e;
                }
                if (result == suspended) {
                    return suspended;
                }
                break;
            }
            case 1:
                try {
                    ResultKt.throwOnFailure(result);
                } catch (Throwable e) {
                    // A parse that fails after suspending is cached as ErrorResult, the same as
                    // one that fails at once.
                    c.L$1.setValue(new ErrorResult(e));
                    throw e;
                }
                break;
            case 2:
                ResultKt.throwOnFailure(result);
                return c.L$0.cacheData(c.L$1, result);
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Both the default value and parsed data reach here; label 2 lets a suspended migration
        // run resume straight into cacheData.
        c.label = 2;
        result = new FlowEngine(engine, transforms).runFlows(result, c);
        if (result == suspended) {
            return suspended;
        }
        return cacheData(c.L$1, result);
    }

    // The read (and migrated) data is cached with the version it was read at.
    private java.lang.Object cacheData(StateHolder cache, java.lang.Object data) {
        // Null data gets hash 0. The version is read only now, after the migrations have run.
        cache.setValue(new CacheEntry(data, data == null ? 0 : data.hashCode(), engine.coordinator.counter.getValue().get()));
        return Unit.INSTANCE;
    }
}
