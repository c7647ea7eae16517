/*
 * Throws IllegalArgumentException with prefix, value and suffix joined into its message.
 */
package app.util.collections;

public final class Requirements {
    public static void fail(String prefix, int value, String suffix) {
        throw new IllegalArgumentException(prefix + value + suffix);
    }
}
