// Stand-in for AndroidX's NotificationManagerCompat.NotifyTask: one notification for the side channel.
package notification;

import android.app.Notification;

public final class NotifyTask {
    public final int id;
    public final Notification notification;

    // The package is always this app's own, which the NotificationManager posts as.
    public NotifyTask(String packageName, int id, Notification notification) {
        this.id = id;
        this.notification = notification;
    }
}
