package app.dispatch;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public abstract class HandlerDispatcher extends ExecutorCoroutineDispatcher {
    public DispatchQueue handler;

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        DispatchQueue.post(this.handler, block, false, 6);
    }

    @Override
    public final void dispatchYield(CoroutineContext context, Runnable block) {
        // Posts to the same queue as dispatch; only the boolean flag and the last argument differ.
        DispatchQueue.post(this.handler, block, true, 2);
    }

    @Override
    public final Executor getExecutor() {
        return block -> dispatch(EmptyCoroutineContext.INSTANCE, block);
    }

    /** The main looper outlives every caller, so this dispatcher cannot be closed. */
    @Override
    public final void close() {
        throw new IllegalStateException("The main dispatcher cannot be closed");
    }
}
