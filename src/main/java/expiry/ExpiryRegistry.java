package expiry;

import java.util.List;

public final class ExpiryRegistry {
    public static final List entries = List.of();
}
