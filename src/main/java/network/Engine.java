/*
 * write passes each update's data to copyStream, a state machine on FileStreamContinuation. Label
 * 0 opens the scratch file, named after the store path plus .tmp, and has the serializer write to
 * it. Label 1 resumes after a suspended write, with the stream kept in L$0. Syncing, closing and
 * renaming follow on both paths.
 */
package network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.io.CloseableKt;

/**
 * Writes the store file: the data goes to a scratch file beside it, which is synced and then
 * renamed over the store file, so the file always holds either the old or the new data.
 */
public final class Engine implements WriteScope<java.lang.Object> {
    public final File file;
    public final Serializer serializer;

    public Engine(File file, Serializer serializer) {
        this.file = file;
        this.serializer = serializer;
    }

    @Override
    public java.lang.Object write(java.lang.Object data, Continuation<? super Unit> continuation) {
        return copyStream(data, continuation);
    }

    public final java.lang.Object copyStream(java.lang.Object data, java.lang.Object continuation) {
        FileStreamContinuation c;
        if (continuation instanceof FileStreamContinuation && (((FileStreamContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            c = (FileStreamContinuation) continuation;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new FileStreamContinuation(this, (ContinuationImpl) continuation);
        }
        java.lang.Object result = c.getResult;
        // Rebuilt on every entry, resumes included; it depends only on the path, so each entry
        // names the same file.
        File scratch = new File(file.getPath() + ".tmp");
        FileOutputStream stream = c.L$0;
        try {
            switch (c.label) {
                case 0: {
                    ResultKt.throwOnFailure(result);
                    stream = new FileOutputStream(scratch);
                    c.L$0 = stream;
                    // Set before writeTo so that a suspended write resumes in case 1 with the
                    // stream from L$0.
                    c.label = 1;
                    if (serializer.writeTo(data, stream, c) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                    }
                    break;
                }
                case 1:
                    ResultKt.throwOnFailure(result);
                    break;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            // Synced before the rename, so the data has reached the disk by the time the file
            // takes the store's name.
            stream.getFD().sync();
            stream.close();
            if (!scratch.renameTo(file)) {
                throw new IOException("Unable to rename " + scratch + " to " + file);
            }
            return Unit.INSTANCE;
        } catch (Throwable e) {
            // A failure in writing, syncing or renaming closes the stream if it was opened, adding
            // any close failure to e. It then deletes the scratch file, leaving the store file
            // untouched.
            CloseableKt.closeFinally(stream, e);
            scratch.delete();
            // Rethrown as it is, checked or not, as Kotlin code would.
            ResultKt.throwOnFailure(ResultKt.createFailure(e));
            // Not reached: throwOnFailure always throws when given a failure.
            throw new AssertionError(e);
        }
    }
}
