package cache;

public final class CacheKey {
    public final String name;

    public CacheKey(String name) {
        this.name = name;
    }
}
