package cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored values by key. An edit works on a copy, which is frozen once the edit is done; the
 * store then holds only frozen ones. Equal by content, so an edit that changed nothing is seen.
 */
public final class CacheStore {
    public final Map<CacheKey, Object> map;
    private boolean frozen;

    public CacheStore() {
        this(new LinkedHashMap<>());
    }

    private CacheStore(Map<CacheKey, Object> map) {
        this.map = map;
    }

    public final void ensureMutable() {
        if (frozen) {
            throw new IllegalStateException("A frozen CacheStore can't be changed; edit a copy");
        }
    }

    public final void set(CacheKey key, Object value) {
        ensureMutable();
        map.put(key, value);
    }

    public final Object get(CacheKey key) {
        return map.get(key);
    }

    /** A mutable copy. */
    public final CacheStore copy() {
        return new CacheStore(new LinkedHashMap<>(map));
    }

    public final void freeze() {
        frozen = true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CacheStore && ((CacheStore) other).map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
