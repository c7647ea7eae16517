/*
 * Immutable record that bundles a suspend function, a deferred value, a failure result and a
 * coroutine context, exposing all four as public final fields.
 */
package network;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableDeferred;

public final class ActionBinding {
    public final CoroutineContext context;
    public final Result failure;
    public final SuspendLambda function;
    public final CompletableDeferred parser;

    public ActionBinding(Function2 function, CompletableDeferred parser, Result failure, CoroutineContext context) {
        // Only context is checked for null; function must be a SuspendLambda, or the cast below
        // throws ClassCastException.
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.function = (SuspendLambda) function;
        this.parser = parser;
        this.failure = failure;
        this.context = context;
    }
}
