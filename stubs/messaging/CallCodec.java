// Stand-in for the Flutter engine's standard method codec. In process, calls pass as objects.
package messaging;

public final class CallCodec {
    public static final CallCodec INSTANCE = new CallCodec();
}
