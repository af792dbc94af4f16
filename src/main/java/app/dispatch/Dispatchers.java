package app.dispatch;

/** The app's coroutine dispatchers. */
public final class Dispatchers {
    /** Runs blocks on the main looper. */
    public static final HandlerDispatcher Main = new AndroidMainDispatcher();

    static {
        Main.handler = new DispatchQueue();
    }

    private Dispatchers() {
    }
}
