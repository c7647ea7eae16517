// Stand-in for the Flutter engine: an in-process messenger from channel names to their handlers.
// The host side (the Dart side's part) calls methods, listens and cancels on event channels, and
// sends binary messages.
package engine;

import android.content.Context;

import app.events.StreamHandler;
import app.events.StreamSink;

import app.runtime.ConfigManager;

import channels.MethodChannelResult;

import common.Payload;

import handlers.CallHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messaging.MessageHandler;

public final class EngineExecutor {
    public final Context context;
    public final Map<String, Object> handlers = new HashMap<>();
    /** Run when the engine is destroyed, the plugins' detach among them. */
    public final List<Runnable> onDestroy = new ArrayList<>();
    public final ConfigManager deferredComponents;

    public EngineExecutor(Context context) {
        this.context = context;
        this.deferredComponents = new ConfigManager(this);
    }

    public synchronized void register(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public synchronized Object handler(String channel) {
        return handlers.get(channel);
    }

    /**
     * Calls the handler at once on the caller's thread, whereas Flutter delivers Dart's calls on
     * the platform thread.
     */
    public void invokeMethod(String channel, String method, Object argument, MethodChannelResult result) {
        Object handler = handler(channel);
        if (!(handler instanceof CallHandler)) {
            result.notImplemented();
            return;
        }
        Payload call = new Payload(0, false);
        call.first = method;
        call.second = argument;
        ((CallHandler) handler).onMethodCall(call, result);
    }

    /**
     * A channel with no stream handler throws here, where Flutter would answer Dart with a
     * missing-plugin error.
     */
    public void listen(String channel, StreamSink sink) {
        ((StreamHandler) handler(channel)).listen(sink);
    }

    public void cancel(String channel) {
        ((StreamHandler) handler(channel)).cancel();
    }

    public void send(String channel, ByteBuffer message, ReplyCallback reply) {
        Object handler = handler(channel);
        if (handler instanceof MessageHandler) {
            ((MessageHandler) handler).onMessage(message, reply);
        } else if (reply != null) {
            reply.reply(null);
        }
    }

    public void destroy() {
        for (Runnable hook : new ArrayList<>(onDestroy)) {
            hook.run();
        }
        onDestroy.clear();
        handlers.clear();
    }
}
