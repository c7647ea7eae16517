// Stand-in for the Flutter engine's event sink: what it is sent reaches the Dart side's stream.
package app.events;

public interface StreamSink {
    void send(Object event);
}
