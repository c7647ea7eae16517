// Stand-in for the Flutter engine's method-call handler. The call's first is the method name, its
// second the argument.
package handlers;

import channels.MethodChannelResult;

import common.Payload;

public interface CallHandler {
    void onMethodCall(Payload call, MethodChannelResult result);
}
