/*
 * Posts an access-expiry notification at most once per kind and expiry time when its broadcast
 * arrives. The intent's kind picks the title and text. The kind and until_epoch_ms form a
 * SharedPreferences key that suppresses repeats, and that key is written only after posting. On
 * API 26+ a channel is registered first. A notification that opens MainActivity on the tariffs
 * page is then either queued to the side channel or posted directly under notification_id.
 */
package app.fenlazo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;

import common.Payload;

import notification.NotificationAction;
import notification.NotificationBuilder;
import notification.NotifierCompat;
import notification.NotifyTask;
import notification.SideChannelManager;

import setup.ChannelSetup;

import kotlin.Pair;

public final class AccessExpiryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra("kind");
        if (kind == null) {
            kind = "expired";
        }
        long untilEpochMs = intent.getLongExtra("until_epoch_ms", 0L);
        int notificationId = intent.getIntExtra("notification_id", 6203);
        SharedPreferences prefs = context.getSharedPreferences("fenlazo_access_notifications", Context.MODE_PRIVATE);
        // For kind one_day and until 5000 the key is "sent_one_day_5000", so each kind shows once
        // per expiry time. Broadcasts without until_epoch_ms all share the value 0.
        String shownKey = "sent_" + kind + "_" + untilEpochMs;
        if (prefs.getBoolean(shownKey, false)) return;
        // From API 33 the receiver returns unless checkPermission reports POST_NOTIFICATIONS as
        // granted (0). The shown-marker stays unset, so a later broadcast can still post.
        int sdkInt = Build.VERSION.SDK_INT;
        // POST_NOTIFICATIONS is only enforced from API 33 on.
        if (sdkInt >= 33 && (sdkInt < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.POST_NOTIFICATIONS")
                ? (new NotifierCompat(context).manager.areNotificationsEnabled() ? 0 : -1)
                : context.checkPermission("android.permission.POST_NOTIFICATIONS", android.os.Process.myPid(), android.os.Process.myUid())) != 0) return;

        Pair content;
        if (kind.equals("three_days")) {
            content = new Pair("Доступ Lumetra закончится через 3 дня", "Продлите доступ заранее, чтобы подключение продолжило работать.");
        } else if (kind.equals("one_day")) {
            content = new Pair("Доступ Lumetra закончится завтра", "Откройте тарифы и продлите доступ.");
        } else {
            content = new Pair("Доступ Lumetra закончился", "Продлите доступ, чтобы снова подключиться.");
        }

        String title = (String) content.getFirst();
        String body = (String) content.getSecond();
        // Notification channels exist only from API 26, so the channel is registered before the
        // notification is built and posted.
        if (sdkInt >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            ChannelSetup.prepare();
            NotificationChannel channel = ChannelSetup.create();
            ChannelSetup.configure(channel);
            manager.createNotificationChannel(channel);
        }
        // With the default id 6203 the request code is 12503. A distinct code per notification id
        // keeps their PendingIntents apart, while FLAG_UPDATE_CURRENT refreshes the extras of one
        // that already exists.
        int requestCode = notificationId + 6300;
        Intent openActivity = new Intent(context, MainActivity.class);
        // These flags reuse a MainActivity already at the top, which then receives open_page
        // through onNewIntent rather than onCreate.
        openActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openActivity.putExtra("open_page", "tariffs");
        PendingIntent openIntent = PendingIntent.getActivity(context, requestCode, openActivity,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilder builder = new NotificationBuilder(context, "fenlazo_access_expiry");
        builder.notification.icon = R.drawable.ic_vpn_notification;
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(body);
        Payload bigTextStyle = new Payload(4, false);
        bigTextStyle.second = NotificationBuilder.limitLength(body);
        builder.setStyle(bigTextStyle);
        builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
        builder.contentIntent = openIntent;
        builder.actions.add(new NotificationAction(openIntent));
        Notification notification = builder.build();

        NotifierCompat notifier = new NotifierCompat(context);
        BaseBundle extras = notification.extras;
        // When the notification requests the side channel, it is queued to one shared
        // SideChannelManager, created lazily under the lock with the application context. Any
        // direct posting under the same id is then cancelled.
        if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
            NotifyTask task = new NotifyTask(context.getPackageName(), notificationId, notification);
            synchronized (NotifierCompat.sideChannelLock) {
                if (NotifierCompat.sideChannelManager == null) {
                    NotifierCompat.sideChannelManager = new SideChannelManager(context.getApplicationContext());
                }
                NotifierCompat.sideChannelManager.handler.obtainMessage(0, task).sendToTarget();
            }
            notifier.manager.cancel(null, notificationId);
        } else {
            notifier.manager.notify(null, notificationId, notification);
        }
        // The marker is set only after the notify or queue step, so an exception before this line
        // leaves the kind unmarked. apply writes asynchronously.
        prefs.edit().putBoolean(shownKey, true).apply();
    }
}
