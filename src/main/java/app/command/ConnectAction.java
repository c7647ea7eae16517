/*
 * Coroutine body that connects a libbox CommandClient for one session. A successful connect
 * publishes the client to the session. Every outcome clears the session's connecting flag. Both
 * writes happen under the session lock, so a reader holding that lock sees them together.
 */
package app.command;

import android.util.Log;

import io.nekohasekai.libbox.CommandClient;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Connects the client; on success the session keeps it. Either way the session stops connecting.
 */
public final class ConnectAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final CommandClient client;
    public final CommandSession session;

    public ConnectAction(CommandClient client, CommandSession session, Continuation $completion) {
        this.client = client;
        this.session = session;
        super(2, $completion);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each launch gets a fresh instance holding the same client and session; invoke builds one
        // and runs it at once.
        return new ConnectAction(this.client, this.session, completion);
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        return ((ConnectAction) create(p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        // Rethrows any failure the coroutine was resumed with, before connect is tried.
        ResultKt.throwOnFailure(object);
        try {
            this.client.connect();
            synchronized (this.session.lock) {
                this.session.client = this.client;
                this.session.connecting = false;
            }
        } catch (Exception e) {
            Log.e("FlutterSingboxPlugin", "Failed to connect " + this.session.commandType + " client: " + e.getMessage());
            synchronized (this.session.lock) {
                this.session.connecting = false;
            }
        }
        return Unit.INSTANCE;
    }
}
