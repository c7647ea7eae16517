/*
 * Wraps the exception of a failed result so ResultChecker can find it.
 */
package result;

public final class FailureHolder {
    public final Throwable exception;

    public FailureHolder(Throwable exception) {
        this.exception = exception;
    }
}
