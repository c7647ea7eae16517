// Stand-in for the Flutter engine's method-call result (the Dart side's answer to one call).
package channels;

public interface MethodChannelResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
