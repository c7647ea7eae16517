package setup;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The notification channel of the access-expiry reminders.
 */
public final class ChannelSetup {
    // Nothing to prepare before the channel is made.
    public static void prepare() {
    }

    public static NotificationChannel create() {
        return new NotificationChannel("fenlazo_access_expiry", "Окончание доступа", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configure(NotificationChannel channel) {
        channel.setDescription("Напоминания о том, что срок доступа скоро закончится");
    }
}
