package setup;

import android.app.NotificationChannel;

public final class ChannelSetup {
    public static void prepare() {}

    public static NotificationChannel create() { return new NotificationChannel("fenlazo_access_expiry", "x", 3); }

    public static void configure(NotificationChannel channel) {}
}
