package network;

public final class Engine {
    public final Object copyStream(Object continuation, Object data) {
        return null;
    }
}
