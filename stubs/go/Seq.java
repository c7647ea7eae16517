// Stand-in for gomobile's Seq: the application context and the reference table of Go objects.
package go;

public final class Seq {
    public static Object context;

    public static void setContext(Object ctx) {
        context = ctx;
    }

    public static void destroyRef(int refnum) {
    }
}
