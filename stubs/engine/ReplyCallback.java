// Stand-in for the Flutter engine's binary reply.
package engine;

import java.nio.ByteBuffer;

public interface ReplyCallback {
    void reply(ByteBuffer reply);
}
