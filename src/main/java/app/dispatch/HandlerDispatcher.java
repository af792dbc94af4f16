package app.dispatch;

import N0.F_2;
import w0.i;

public abstract class HandlerDispatcher extends F_2 {
    public DispatchQueue handler;

    @Override
    public final void h(i context, Runnable block) {
        DispatchQueue.post(this.handler, block, false, 6);
    }

    @Override
    public final void j(i context, Runnable block) {
        // Posts to the same queue as h; only the boolean flag and the last argument differ.
        DispatchQueue.post(this.handler, block, true, 2);
    }
}
