package app.vpn;

import android.content.Context;

import app.channel.ChannelSpec;
import app.core.ChannelHolder;
import app.runtime.ConfigManager;

/**
 * Process-wide plugin state and the system services, each fetched on first use.
 */
public abstract class PluginConstants {
    public static Context appContext;
    public static boolean initialized;
    /**
     * ConfigManager is created once, when the class loads, and is shared by every user of this
     * class in the process.
     */
    public static final ConfigManager configManager = new ConfigManager(25);
    /**
     * Each holder is created once and shared process-wide; its spec names the system service it
     * holds.
     */
    public static final ChannelHolder notificationManager = new ChannelHolder(new ChannelSpec(3));
    public static final ChannelHolder connectivityManager = new ChannelHolder(new ChannelSpec(4));
    public static final ChannelHolder activityManager = new ChannelHolder(new ChannelSpec(5));
}
