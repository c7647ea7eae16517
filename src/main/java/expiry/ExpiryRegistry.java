package expiry;

import java.util.List;

/**
 * The expiry kinds AccessExpiryReceiver words; any other kind is worded as "expired".
 */
public final class ExpiryRegistry {
    public static final List entries = List.of("three_days", "one_day", "expired");
}
