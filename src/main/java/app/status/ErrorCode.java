package app.status;

/**
 * Alert codes of the engine service; the ordinal is the "alert" extra of its alert broadcast.
 */
public enum ErrorCode {
    Unknown,
    RequestVpnPermission,
    RequestNotificationPermission,
    EmptyConfiguration,
    StartCommandServer,
    CreateService,
    StartService,
    EmptyLocalAddress;
}
