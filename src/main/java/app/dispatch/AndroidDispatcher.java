/*
 * Sends coroutine blocks to the handler queue of Dispatchers.Main, tagging each with
 * TaskContexts.DEFAULT and ignoring the coroutine context argument. The static instance field
 * holds one shared instance.
 */
package app.dispatch;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;

public final class AndroidDispatcher extends CoroutineDispatcher {
    public static final AndroidDispatcher instance = new AndroidDispatcher();

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        // Dispatchers.Main is read on every call, so blocks go to whichever queue that field holds
        // at dispatch time.
        HandlerDispatcher dispatcher = Dispatchers.Main;
        TaskContext defaultContext = TaskContexts.DEFAULT;
        dispatcher.handler.enqueue(block, defaultContext, false);
    }

    @Override
    public final void dispatchYield(CoroutineContext context, Runnable block) {
        HandlerDispatcher dispatcher = Dispatchers.Main;
        TaskContext defaultContext = TaskContexts.DEFAULT;
        // Same path as dispatch, but enqueues with the flag set to true.
        dispatcher.handler.enqueue(block, defaultContext, true);
    }
}
