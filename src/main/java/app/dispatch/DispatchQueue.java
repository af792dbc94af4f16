package app.dispatch;

import android.os.Handler;
import android.os.Looper;

/**
 * Queues coroutine blocks onto the main looper, each wrapped in a DispatchedRunnable that records
 * when it was queued and its task context.
 */
public final class DispatchQueue {
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * tailDispatch marks a yield; the main looper runs its queue in order, so a yielded block
     * already goes behind every block queued before it.
     */
    public final void enqueue(Runnable block, TaskContext context, boolean tailDispatch) {
        handler.post(new DispatchedRunnable(block, System.nanoTime(), context));
    }

    /** Queues block under the default context; defaults is the callers' Kotlin default-argument mask. */
    public static void post(DispatchQueue queue, Runnable block, boolean tailDispatch, int defaults) {
        queue.enqueue(block, TaskContexts.DEFAULT, tailDispatch);
    }
}
