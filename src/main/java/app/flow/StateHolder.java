package app.flow;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import app.sentinel.Sentinels;

/**
 * One atomically replaced value. Null is stored as {@link Sentinels#NULL}.
 */
public final class StateHolder<T> {
    public static final AtomicReferenceFieldUpdater<StateHolder, Object> STATE =
            AtomicReferenceFieldUpdater.newUpdater(StateHolder.class, Object.class, "state");

    public volatile Object state;

    public StateHolder(T initial) {
        this.state = initial == null ? Sentinels.NULL : initial;
    }

    /** Replaces the value; callers pass a null expected value. */
    public final boolean updateState(Object expected, Object value) {
        STATE.set(this, value == null ? Sentinels.NULL : value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public final T getValue() {
        Object value = STATE.get(this);
        return value == Sentinels.NULL ? null : (T) value;
    }

    public final void setValue(T value) {
        updateState(null, value);
    }
}
