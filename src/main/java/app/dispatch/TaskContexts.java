package app.dispatch;

/** The task contexts blocks are queued under. */
public final class TaskContexts {
    /** Plain, non-blocking work. */
    public static final TaskContext DEFAULT = new TaskContext("Default");

    private TaskContexts() {
    }
}
