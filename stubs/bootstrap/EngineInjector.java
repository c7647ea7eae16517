// Stand-in for the Flutter engine's process-wide injector.
package bootstrap;

public final class EngineInjector {
    private static EngineInjector instance;

    public static synchronized EngineInjector instance() {
        if (instance == null) {
            instance = new EngineInjector();
        }
        return instance;
    }
}
