// Stand-in for the Flutter engine's binary message handler.
package messaging;

import engine.ReplyCallback;

import java.nio.ByteBuffer;

public interface MessageHandler {
    void onMessage(ByteBuffer message, ReplyCallback reply);
}
