package app.status;

/**
 * The VPN service's states; the ordinal is the status code that broadcasts and the status map carry.
 */
public enum ServiceStatus {
    Stopped,
    Starting,
    Started,
    Stopping;
}
