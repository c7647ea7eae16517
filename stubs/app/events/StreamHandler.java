// Stand-in for the Flutter engine's stream handler of an event channel.
package app.events;

public interface StreamHandler {
    void listen(StreamSink sink);

    void cancel();
}
