/*
 * Failure Result like ErrorResult, but the caller picks the value passed to the Result
 * constructor.
 */
package network;

public final class ErrorResultWithState extends Result {

    public final Throwable error;
    public ErrorResultWithState(Throwable error, int state) {
        super(state);
        if (error == null) {
            throw new NullPointerException("error");
        }
        this.error = error;
    }
}
