package app.vpn;

import android.content.Context;

import app.channel.ChannelSpec;
import app.core.ChannelHolder;
import app.runtime.ConfigManager;

/**
 * Process-wide plugin state and the lazily created channel holders.
 */
public abstract class PluginConstants {
    public static Context appContext;
    public static boolean initialized;
    /**
     * ConfigManager is created once, when the class loads, and is shared by every user of this
     * class in the process.
     */
    public static final ConfigManager cache = new ConfigManager(25);
    /**
     * Each holder is created once and shared process-wide; status, traffic and log each use their
     * own spec.
     */
    public static final ChannelHolder statusChannel = new ChannelHolder(new ChannelSpec(3));
    public static final ChannelHolder trafficChannel = new ChannelHolder(new ChannelSpec(4));
    public static final ChannelHolder logChannel = new ChannelHolder(new ChannelSpec(5));
}
