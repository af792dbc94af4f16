/*
 * Wraps a plain Runnable as a DelayedTask, runs it, and gives a readable description for
 * debugging.
 */
package app.dispatch;

public final class DispatchedRunnable extends DelayedTask {
    public final Runnable block;

    public DispatchedRunnable(Runnable block, long time, TaskContext context) {
        super(time, context);
        this.block = block;
    }

    @Override
    public final void run() {
        try {
            this.block.run();
        } finally {
            // The finally block reads context even when the block throws.
            this.context.getClass();
        }
    }

    @Override
    public final String toString() {
        // Shows the block's simple class name, its identity hash in hex, the time and the context,
        // e.g. Task[Foo@1b6d3586, 0, ctx].
        return "Task[" + this.block.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this.block)) + ", " + this.time + ", " + this.context + "]";
    }
}
