package storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public final class SafeObjectInputStream extends ObjectInputStream {
    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
