/*
 * Chains the next step after a swipe-refresh circle animation ends. When mode is 0 it either
 * starts the spinner (and, if notification is wanted and a listener is set, clears the activity's
 * offline flag and reloads its WebView) or resets the layout when refreshing is no longer on. Any
 * other mode starts a 150 ms SwipeAnimation in mode 1, which runs setAnimationProgress from 1 down
 * to 0. The start and repeat callbacks do nothing for any mode.
 */
package androidx.swiperefreshlayout.widget;

import android.view.animation.Animation;
import android.webkit.WebView;

import app.webview.MainActivityCallbacks;
import uz.birinchishop.reklamachi.MainActivity;

/** SwipeRefreshLayout animatsiyasi tugaganda keyingi qadam: mode 0 — yangilashni
 *  boshlash yoki holatni tiklash, boshqasi — spinnerni kichraytirish animatsiyasi. */
public final class SwipeAnimationListener implements Animation.AnimationListener {
    /**
     * Selects the branch in onAnimationEnd: 0 runs the refresh-or-reset logic, every other value
     * runs the scale-down.
     */
    public final int mode;
    public final SwipeRefreshLayout layout;

    public SwipeAnimationListener(SwipeRefreshLayout layout, int mode) {
        this.mode = mode;
        this.layout = layout;
    }

    private void onRefreshAnimationStart(Animation animation) {
    }

    private void onRefreshAnimationRepeat(Animation animation) {
    }

    private void onScaleAnimationStart(Animation animation) {
    }

    private void onScaleAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        switch (this.mode) {
            case 0:
                SwipeRefreshLayout swipeRefreshLayout = this.layout;
                // mRefreshing is read when the animation ends, so a setRefreshing(false) made
                // while it ran leads to reset() instead of a spinning ring.
                if (swipeRefreshLayout.mRefreshing) {
                    swipeRefreshLayout.mProgress.setAlpha(255);
                    swipeRefreshLayout.mProgress.start();
                    if (swipeRefreshLayout.mNotify && swipeRefreshLayout.mListener != null) {
                        // isOffline is cleared before the reload so that
                        // PageWebViewClient.onPageFinished hides the offline view and shows the
                        // layout again, unless onReceivedError sets the flag first.
                        MainActivityCallbacks mainActivityCallbacks = (MainActivityCallbacks) swipeRefreshLayout.mListener;
                        MainActivity mainActivity = mainActivityCallbacks.activity;
                        mainActivity.isOffline = false;
                        WebView webView = mainActivity.webView;
                        webView.reload();
                    }
                    // Stores where the circle actually stopped as the current offset for later
                    // offset changes.
                    swipeRefreshLayout.mCurrentTargetOffsetTop = swipeRefreshLayout.mCircleView.getTop();
                    break;
                } else {
                    swipeRefreshLayout.reset();
                    break;
                }
            default:
                SwipeRefreshLayout swipeRefreshLayout2 = this.layout;
                Animation scaleDown = new SwipeAnimation(swipeRefreshLayout2, 1);
                scaleDown.setDuration(150L);
                CircleImageView circleImageView = swipeRefreshLayout2.mCircleView;
                // The circle's listener is removed before clearing and starting the scale-down, so
                // that animation runs with no listener attached and chains no further step.
                circleImageView.setAnimationListener(null);
                circleImageView.clearAnimation();
                swipeRefreshLayout2.mCircleView.startAnimation(scaleDown);
                break;
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        // Both start and repeat callbacks are no-ops in every mode.
        switch (this.mode) {
            default:
            case 0:
            case 2:
                break;
        }
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        switch (this.mode) {
            default:
            case 0:
            case 2:
                break;
        }
    }
}
