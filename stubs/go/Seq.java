// Stand-in for gomobile's Seq: the application context and the reference table of Go objects.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    public static Object context;
    private static final Map<Integer, Object> refs = new HashMap<>();
    private static int nextRef = 1;

    public static void setContext(Object ctx) {
        context = ctx;
    }

    /** Keeps obj in the table and returns its reference number. */
    public static synchronized int addRef(Object obj) {
        int ref = nextRef++;
        refs.put(ref, obj);
        return ref;
    }

    public static synchronized void destroyRef(int refnum) {
        refs.remove(refnum);
    }
}
