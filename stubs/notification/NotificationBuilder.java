// Stand-in for AndroidX's NotificationCompat.Builder: collects the parts and builds a real Notification.
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

import common.Payload;

import java.util.ArrayList;

public final class NotificationBuilder {
    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public Payload style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    // Texts longer than 5120 chars are cut there; null stays null.
    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }

    public void setStyle(Payload style) {
        this.style = style;
    }

    public Notification build() {
        // Only the small icon and flags carry over from notification, unlike AndroidX, which also
        // copies fields such as when and sound.
        Notification.Builder builder = new Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent);
        // Kind 4 is the big-text style, its second the text.
        if (style != null && style.kind == 4) {
            builder.setStyle(new Notification.BigTextStyle().bigText((CharSequence) style.second));
        }
        for (NotificationAction action : actions) {
            // Actions get no icon or title, unlike AndroidX, which passes each action's own.
            builder.addAction(new Notification.Action.Builder((Icon) null, null, action.intent).build());
        }
        Notification built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}
