/*
 * Robolectric tests that broadcast to AccessExpiryReceiver and read back what it posts through the
 * shadow notification manager, plus how MainActivity records which page to open. Every case goes
 * through send, which builds the broadcast with a fixed until_epoch_ms of 5000 and a notification
 * id, lets the receiver run, and returns the notification posted under that id or null. setUp
 * grants POST_NOTIFICATIONS so posting is allowed unless a test denies it again. What the receiver
 * has already sent is kept in the SharedPreferences file fenlazo_access_notifications, where the
 * tests look for it.
 */
package app.fenlazo.vpn;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ExpiryNotificationTest {
    private Application app;
    private ShadowNotificationManager posted;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow of the app's NotificationManager, used to read back posted notifications by
        // id or all at once.
        posted = shadowOf(app.getSystemService(NotificationManager.class));
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    }

    private Notification send(String kind, int id) {
        Intent intent = new Intent(app, AccessExpiryReceiver.class).putExtra("until_epoch_ms", 5000L).putExtra("notification_id", id);
        // A null kind leaves the extra off entirely, so the receiver's missing-kind path runs.
        app.sendBroadcast(kind == null ? intent : intent.putExtra("kind", kind));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Null here means nothing was posted under this id, which the suppression checks rely on.
        return posted.getNotification(id);
    }

    private static String extra(Notification n, String key) {
        // Throws if the key is absent, so a missing title or text fails the test instead of
        // comparing null.
        return n.extras.getCharSequence(key).toString();
    }

    // The launch intent's page, then a tap on the expiry notification.
    @Test
    public void mainActivityKeepsOpenPageFromLaunchAndNotificationTap() {
        var activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(app, MainActivity.class).putExtra("open_page", "settings")).setup();
        assertEquals("settings", activity.get().openPage);
        // The tap is the intent saved in the notification's content PendingIntent; handing it to
        // the running activity through newIntent must switch openPage from settings to tariffs.
        Intent tap = shadowOf(send("one_day", 1).contentIntent).getSavedIntent();
        activity.newIntent(tap);
        assertEquals("tariffs", activity.get().openPage);
    }

    // One reminder that opens the tariffs, only once per kind and time.
    @Test
    public void postsOneReminderThatOpensTariffs() {
        Notification n = send("three_days", 7);
        assertEquals(1, posted.getAllNotifications().size());
        assertEquals("fenlazo_access_expiry", n.getChannelId());
        assertTrue(extra(n, EXTRA_TITLE).endsWith("закончится через 3 дня"));
        String body = "Продлите доступ заранее, чтобы подключение продолжило работать.";
        assertEquals(body, extra(n, EXTRA_TEXT));
        assertEquals(body, extra(n, EXTRA_BIG_TEXT));
        assertTrue((n.flags & FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("tariffs", open.getStringExtra("open_page"));
        // The first action button reuses the content PendingIntent, so both open the tariffs page.
        assertEquals(n.contentIntent, n.actions[0].actionIntent);

        // Clearing what is shown and sending the same kind and time again still posts nothing, so
        // the receiver goes by its stored record, not by what is on screen.
        app.getSystemService(NotificationManager.class).cancelAll();
        assertNull(send("three_days", 7));
    }

    @Test
    public void wordsOneDayOtherAndMissingKindAsExpired() {
        assertEquals("Откройте тарифы и продлите доступ.", extra(send("one_day", 1), EXTRA_TEXT));
        assertEquals("Продлите доступ, чтобы снова подключиться.", extra(send("other", 2), EXTRA_TEXT));
        // A missing kind gets the expired wording, and the flag key sent_expired_5000 takes its
        // 5000 from the until_epoch_ms that send puts in.
        assertTrue(extra(send(null, 3), EXTRA_TITLE).endsWith("закончился"));
        assertTrue(app.getSharedPreferences("fenlazo_access_notifications", 0).getBoolean("sent_expired_5000", false));
    }

    @Test
    public void withoutPermissionPostsAndMarksNothing() {
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        assertNull(send("one_day", 1));
        // A denied permission must leave the preferences file empty as well as post nothing.
        assertTrue(app.getSharedPreferences("fenlazo_access_notifications", 0).getAll().isEmpty());
    }
}
