/*
 * Returns an Android system service from the application context, chosen by kind each time get()
 * is called. As a Factory, it lets a lazy holder fetch the service when it is first needed.
 */
package app.channel;

import android.content.Context;

import app.function.Factory;

import app.runtime.ConfigManager;

/**
 * The system service the kind names: 3 notifications, 4 connectivity, 5 activities.
 */
public final class ChannelSpec implements Factory {
    public final int kind;

    public ChannelSpec(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        Context application = ConfigManager.getApplication();
        switch (this.kind) {
            case 3:
                return application.getSystemService(Context.NOTIFICATION_SERVICE);
            case 4:
                return application.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any kind other than 3 or 4 falls through to here and gets the activity service, not
            // only 5.
            default:
                return application.getSystemService(Context.ACTIVITY_SERVICE);
        }
    }
}
