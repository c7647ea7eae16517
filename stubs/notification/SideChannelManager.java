// Stand-in for AndroidX's NotificationManagerCompat.SideChannelManager: posts queued notifications.
package notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class SideChannelManager {
    public final Handler handler;

    public SideChannelManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Message 0 carries a NotifyTask, whose notification is posted under its id.
        handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what != 0) return false;
            NotifyTask task = (NotifyTask) message.obj;
            manager.notify(null, task.id, task.notification);
            return true;
        });
    }
}
