/*
 * Cached data with its hash and the sequence number it was read at.
 */
package network;

public final class CacheEntry extends Result {
    public final Object value;
    public final int hash;

    public CacheEntry(Object value, int hash, int sequence) {
        super(sequence);
        this.value = value;
        this.hash = hash;
    }
}
