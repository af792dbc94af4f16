/*
 * Stores new top and bottom scrim colors on MainActivity, then reapplies the system bar styling.
 * As a Runnable, it can be posted to run later.
 */
package app.webview;

import uz.birinchishop.reklamachi.MainActivity;

public final class ScrimColorUpdater implements Runnable {
    public final MainActivity activity;
    public final int topColor;
    public final int bottomColor;

    public ScrimColorUpdater(MainActivity mainActivity, int topColor, int bottomColor) {
        this.activity = mainActivity;
        this.topColor = topColor;
        this.bottomColor = bottomColor;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.topScrimColor = this.topColor;
        mainActivity.bottomScrimColor = this.bottomColor;
        // The colors are stored first so that updateSystemBars reads the new values.
        mainActivity.updateSystemBars();
    }
}
