// Stand-in for libbox's command client callbacks (the VPN engine's Java binding).
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void writeStatus(StatusMessage message);

    void writeLog(String message);

    void clearLogs();
}
