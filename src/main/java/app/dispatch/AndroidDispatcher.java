package app.dispatch;

import N0.q_2;
import w0.i;

/**
 * Singleton that ignores the passed context and enqueues every block on the Main dispatcher's
 * queue under TaskContexts.DEFAULT.
 */
public final class AndroidDispatcher extends q_2 {
    public static final AndroidDispatcher instance = new AndroidDispatcher();

    @Override
    public final void h(i context, Runnable block) {
        HandlerDispatcher dispatcher = Dispatchers.Main;
        TaskContext defaultContext = TaskContexts.DEFAULT;
        dispatcher.handler.enqueue(block, defaultContext, false);
    }

    @Override
    public final void j(i context, Runnable block) {
        HandlerDispatcher dispatcher = Dispatchers.Main;
        TaskContext defaultContext = TaskContexts.DEFAULT;
        // Same path as h, but enqueues with the flag set to true.
        dispatcher.handler.enqueue(block, defaultContext, true);
    }
}
