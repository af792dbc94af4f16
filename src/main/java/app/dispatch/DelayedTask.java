/*
 * Base for runnable tasks that carry a mutable time stamp and a task context.
 */
package app.dispatch;

public abstract class DelayedTask implements Runnable {
    public long time;
    public TaskContext context;

    public DelayedTask(long time, TaskContext context) {
        this.time = time;
        this.context = context;
    }
}
