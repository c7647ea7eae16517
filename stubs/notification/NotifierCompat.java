// Stand-in for AndroidX's NotificationManagerCompat: the system NotificationManager and the side channel.
package notification;

import android.app.NotificationManager;
import android.content.Context;

public final class NotifierCompat {
    public static final Object sideChannelLock = new Object();
    public static SideChannelManager sideChannelManager;
    public final NotificationManager manager;

    public NotifierCompat(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
