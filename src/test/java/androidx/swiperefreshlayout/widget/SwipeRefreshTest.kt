/*
 * Drives the app's SwipeRefreshLayout under Robolectric. pull fakes a finger drag and release, and
 * the first test checks when a pull reloads the page. The second test calls the layout's
 * animations and listeners directly with chosen times, then checks positions, scales and the
 * hand-off to the app's refresh listener.
 */
package androidx.swiperefreshlayout.widget

import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.Transformation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import uz.birinchishop.reklamachi.MainActivity
import uz.birinchishop.reklamachi.RobolectricBase

/** In the widget's package, to reach the spinner that Robolectric does not draw. */
class SwipeRefreshTest : RobolectricBase() {
    /**
     * A finger pulls the page down and lets go; the frame that ends the spinner's grow animation,
     * which Robolectric does not draw, is then reported as drawing would.
     */
    private fun pull(activity: MainActivity) {
        val layout = activity.swipeLayout
        val time = SystemClock.uptimeMillis()
        // The finger goes down at y 10 and lifts at 400, a drag well past the distance that starts
        // a refresh. The x and the event times stay fixed.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 100f,
                MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        }
        layout.mCircleView.onAnimationEnd()
        // Clears the refresh this pull started, since the layout ignores drags while refreshing
        // and the next pull would otherwise do nothing.
        layout.isRefreshing = false
        idle()
    }

    @Test
    fun pullReloadsUnlessThePageSwitchedItOffOrScrolled() {
        val activity = launch().get()
        activity.isOffline = true
        pull(activity)
        assertEquals(1, activity.web.reloadInvocations)
        assertFalse(activity.isOffline)

        // Once the page turns pull off, a pull is ignored. Opening a page turns it back on, as the
        // reload at scroll 0 shows, but a page scrolled down does not reload.
        activity.bridge.setPullEnabled(false)
        pull(activity)
        activity.openPage("https://store.example/")
        activity.webView.scrollTo(0, 100)
        pull(activity)
        assertEquals(1, activity.web.reloadInvocations)
        activity.webView.scrollTo(0, 0)
        pull(activity)
        assertEquals(2, activity.web.reloadInvocations)
    }

    @Test
    fun copiedAnimationsMoveAndScaleTheSpinnerAndRefreshThroughTheAppListener() {
        val activity = launch().get()
        val layout = activity.swipeLayout
        layout.mFrom = 0
        layout.mSpinnerOffsetEnd = 100
        layout.mOriginalOffsetTop = -20
        layout.mCircleView.offsetTopAndBottom(-layout.mCircleView.top)
        // With the circle at top 0, kind 2 at half time lands halfway from mFrom 0 to 100 − 20 =
        // 80. That gives top 40 and an arrow scale of 1 − 0.5.
        SwipeAnimation(layout, 2).applyTransformation(0.5f, Transformation())
        assertEquals(40, layout.mCircleView.top)
        assertEquals(0.5f, layout.mProgress.arrowScale, 0f)
        SwipeAnimation(layout, 0).applyTransformation(0.25f, Transformation())
        assertEquals(0.25f, layout.mCircleView.scaleX, 0f)

        layout.mRefreshing = true
        layout.mNotify = true
        // Ending kind 0 with a refresh pending starts the spinner, calls the app's listener, which
        // reloads, and records the circle's top.
        SwipeAnimationListener(layout, 0).onAnimationEnd(null)
        assertTrue(layout.mProgress.isRunning)
        assertEquals(1, activity.web.reloadInvocations)
        assertEquals(layout.mCircleView.top, layout.mCurrentTargetOffsetTop)

        // Kind 1 starts a 150 ms shrink. At 75 ms, half its length, the scale is 0.5.
        SwipeAnimationListener(layout, 1).onAnimationEnd(null)
        val shrink = shadowOf(layout.mCircleView).animations.last()
        assertEquals(150L, shrink.duration)
        shrink.initialize(0, 0, 0, 0)
        shrink.startTime = 0
        shrink.getTransformation(75, Transformation())
        assertEquals(0.5f, layout.mCircleView.scaleX, 0.01f)
    }
}
