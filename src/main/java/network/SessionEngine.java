package network;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.flow.StateHolder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

/**
 * A file-backed store. cache holds the current Result: null before the first read, then a
 * CacheEntry of the data, or the error of a failed read. Every write takes the next version from
 * the coordinator's counter.
 */
public final class SessionEngine<T> {
    public static final class Coordinator {
        public final Lazy<AtomicInteger> counter = LazyKt.lazy(AtomicInteger::new);
    }

    public final Coordinator coordinator = new Coordinator();
    public final StateHolder<Result> cache = new StateHolder<>(null);
    /** Held by each read and update, so that they run one at a time. */
    public final Mutex lock = MutexKt.Mutex(false);
    public final Engine writer;
    public final ConfigEngine config;

    public SessionEngine(File file, Serializer<T> serializer, List<? extends DataTransform<T>> transforms) {
        this.writer = new Engine(file, serializer);
        this.config = new ConfigEngine(this, file, serializer, transforms);
    }

    /**
     * The current data. The file is read first unless the cache holds a current entry; after a
     * parse failure the error is thrown again instead.
     */
    public static java.lang.Object access$registerStateFlow(SessionEngine engine, Continuation continuation) {
        ServiceContinuation c;
        if (continuation instanceof ServiceContinuation && (((ServiceContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            c = (ServiceContinuation) continuation;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new ServiceContinuation(engine, (ContinuationImpl) continuation);
        }
        java.lang.Object result = c.getResult;
        java.lang.Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (c.label) {
            case 0: {
                ResultKt.throwOnFailure(result);
                Result current = (Result) engine.cache.getValue();
                if (current instanceof ErrorResult) {
                    ResultKt.throwOnFailure(ResultKt.createFailure(((ErrorResult) current).error));
                }
                c.L$0 = engine;
                c.L$1 = engine.cache;
                c.label = 1;
                // Body 0: whether the cached entry is data no newer than the current version.
                Result version = new Result(engine.coordinator.counter.getValue().get());
                result = new PluginActionContinuation(version, null, 0).invoke(current, c);
                if (result == suspended) {
                    return suspended;
                }
            }
                // fall through
            case 1:
                ResultKt.throwOnFailure(result);
                if (!((Boolean) result)) {
                    c.label = 2;
                    if (c.L$0.config.initializeCache(c) == suspended) {
                        return suspended;
                    }
                }
                return ((CacheEntry) c.L$1.getValue()).value;
            case 2:
                ResultKt.throwOnFailure(result);
                return ((CacheEntry) c.L$1.getValue()).value;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }

    /**
     * Runs one update: its transform over the current data, then a versioned write when the data
     * changed. The binding's CompletableDeferred gets the new data or the failure, which is also
     * thrown to the caller; a failed update leaves the data as it was.
     */
    public static java.lang.Object access$storeConfig(SessionEngine engine, ActionBinding binding, Continuation continuation) {
        ConfigContinuation c;
        if (continuation instanceof ConfigContinuation && (((ConfigContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            c = (ConfigContinuation) continuation;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new ConfigContinuation(engine, (ContinuationImpl) continuation);
        }
        java.lang.Object result = c.getResult;
        java.lang.Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        CompletableDeferred done = c.label == 0 ? binding.parser : c.L$2;
        try {
            switch (c.label) {
                case 0:
                    ResultKt.throwOnFailure(result);
                    c.L$0 = binding.function;
                    c.L$1 = engine;
                    c.L$2 = done;
                    c.label = 1;
                    result = access$registerStateFlow(engine, c);
                    if (result == suspended) {
                        return suspended;
                    }
                    // fall through
                case 1: {
                    ResultKt.throwOnFailure(result);
                    Function2 transform = (Function2) c.L$0;
                    c.L$0 = result;
                    c.label = 2;
                    result = transform.invoke(result, c);
                    if (result == suspended) {
                        return suspended;
                    }
                }
                    // fall through
                case 2:
                    ResultKt.throwOnFailure(result);
                    if (Intrinsics.areEqual(c.L$0, result)) {
                        done.complete(result);
                        return result;
                    }
                    c.L$0 = result;
                    c.label = 3;
                    if (RequestIdCounterKt.versionedWriteBlock(new Ref.IntRef(), c.L$1, result, true).invoke(c.L$1.writer, c) == suspended) {
                        return suspended;
                    }
                    // fall through
                case 3:
                    ResultKt.throwOnFailure(result);
                    done.complete(c.L$0);
                    return c.L$0;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
        } catch (Throwable e) {
            done.completeExceptionally(e);
            throw e;
        }
    }
}
