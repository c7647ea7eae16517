/*
 * Base of the cache states; sequence is the version it was made at.
 */
package network;

public class Result {
    public final int sequence;

    public Result(int sequence) {
        this.sequence = sequence;
    }
}
