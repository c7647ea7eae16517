package network;

public final class ConfigEngine {
    public final Object initializeCache(Object continuation) {
        return null;
    }
}
