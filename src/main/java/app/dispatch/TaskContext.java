package app.dispatch;

/**
 * The kind of work a dispatched block belongs to; DispatchedRunnable carries it beside the block.
 */
public final class TaskContext {
    public final String name;

    public TaskContext(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
