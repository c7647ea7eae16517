// Stand-in for libbox's entry points (the VPN engine's Java binding).
package io.nekohasekai.libbox;

public final class Libbox {
    public static SetupOptions options;

    public static void setup(SetupOptions setupOptions) {
        options = setupOptions;
    }

    public static void redirectStderr(String path) {
        try {
            new java.io.File(path).createNewFile();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
