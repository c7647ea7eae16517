package network;

import java.util.concurrent.atomic.AtomicInteger;

import app.flow.StateHolder;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class SessionEngine<T> {
    public static final class Coordinator {
        public final Lazy<AtomicInteger> counter = LazyKt.lazy(AtomicInteger::new);
    }

    public final Coordinator coordinator = new Coordinator();
    public final StateHolder<Result> cache = new StateHolder<>(null);

    public static Object access$registerStateFlow(SessionEngine engine, Object continuation) {
        return null;
    }

    public static Object access$storeConfig(SessionEngine engine, Object binding, Object continuation) {
        return null;
    }
}
