/*
 * Supplies an object on demand; ChannelHolder calls get() until it returns non-null, then keeps
 * that value.
 */
package app.function;

public interface Factory {
    Object get();
}
