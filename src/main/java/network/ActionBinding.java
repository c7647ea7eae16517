package network;

import coroutines.CoroutineContext;
import flows.FlowHolder;
import functions.Function2;
import suspending.SuspendLambda;

public final class ActionBinding {
    public final CoroutineContext context;
    public final Result failure;
    public final SuspendLambda function;
    public final FlowHolder parser;

    /**
     * Only context is null-checked. A function that isn't a SuspendLambda throws
     * ClassCastException on the cast.
     */
    public ActionBinding(Function2 function, FlowHolder parser, Result failure, CoroutineContext context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.function = (SuspendLambda) function;
        this.parser = parser;
        this.failure = failure;
        this.context = context;
    }
}
