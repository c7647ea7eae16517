package storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads back a list of strings: only ArrayList, String and the boxed primitives (with Number, the
 * boxed numbers' serializable superclass) are resolved. Any other class is refused.
 */
public final class SafeObjectInputStream extends ObjectInputStream {
    private static final List<String> ALLOWED = Arrays.asList(
        ArrayList.class.getName(), String.class.getName(), Number.class.getName(),
        Boolean.class.getName(), Byte.class.getName(), Character.class.getName(),
        Short.class.getName(), Integer.class.getName(), Long.class.getName(),
        Float.class.getName(), Double.class.getName());

    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!ALLOWED.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unauthorized deserialization attempt");
        }
        return super.resolveClass(desc);
    }
}
