package cache;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CacheStore {
    public final Map<CacheKey, Object> map = new LinkedHashMap<>();

    public final void ensureMutable() {
    }
}
