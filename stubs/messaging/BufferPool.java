// Stand-in for the Flutter engine's pool of message buffers.
package messaging;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public final class BufferPool {
    public static final ArrayDeque<ByteBuffer> pool = new ArrayDeque<>();

    public static synchronized void recycle(ByteBuffer buffer) {
        if (buffer != null) {
            buffer.clear();
            pool.push(buffer);
        }
    }
}
