/*
 * Gets the exception out of a FailureHolder; any other value, null included, gives null.
 */
package result;

public final class ResultChecker {
    public static Throwable exceptionOrNull(Object value) {
        return value instanceof FailureHolder ? ((FailureHolder) value).exception : null;
    }
}
