package app.core;

import app.function.Factory;

/**
 * Creates its value from the factory on the first get() and keeps it.
 */
public final class ChannelHolder<T> {
    public final Factory factory;
    public T value;

    public ChannelHolder(Factory factory) {
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public final synchronized T get() {
        if (this.value == null) {
            this.value = (T) this.factory.get();
        }
        return this.value;
    }
}
