package cache;

public final class CacheTask {
    public final Object block;

    public CacheTask(Object block) {
        this.block = block;
    }
}
