// Stand-in for the Flutter engine's named channel: registers a handler under its name.
package messaging;

import app.events.StreamHandler;

import engine.EngineExecutor;

import handlers.CallHandler;

public final class NamedChannel {
    public final EngineExecutor executor;
    public final String name;
    public final CallCodec codec;

    public NamedChannel(EngineExecutor executor, String name, CallCodec codec) {
        this.executor = executor;
        this.name = name;
        this.codec = codec;
    }

    /**
     * The codec is never applied here, unlike Flutter, whose channels encode each call with it.
     */
    public void setHandler(CallHandler handler) {
        executor.register(name, handler);
    }

    public void setStreamHandler(StreamHandler handler) {
        executor.register(name, handler);
    }
}
