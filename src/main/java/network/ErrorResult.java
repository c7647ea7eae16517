/*
 * Failure Result that holds a non-null Throwable and always passes Integer.MAX_VALUE to Result.
 */
package network;

public final class ErrorResult extends Result {

    public final Throwable error;
    public ErrorResult(Throwable error) {
        super(Integer.MAX_VALUE);
        if (error == null) {
            throw new NullPointerException("error");
        }
        this.error = error;
    }
}
