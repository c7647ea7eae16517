package network;

public final class FlowEngine {
    public final Object runFlows(Object data, Object continuation) {
        return null;
    }
}
