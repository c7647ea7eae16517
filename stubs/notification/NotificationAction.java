// Stand-in for AndroidX's NotificationCompat.Action: an action that fires its PendingIntent.
package notification;

import android.app.PendingIntent;

public final class NotificationAction {
    public final PendingIntent intent;

    public NotificationAction(PendingIntent intent) {
        this.intent = intent;
    }
}
