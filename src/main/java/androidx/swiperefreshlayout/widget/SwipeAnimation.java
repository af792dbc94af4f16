package androidx.swiperefreshlayout.widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/** SwipeRefreshLayout animatsiyalari. mode: 0=spinner kattalashishi, 1=spinner kichrayishi,
 *  2=to'g'ri joyga siljish va o'q kichrayishi, boshqasi=boshlang'ich joyga qaytish. */
public final class SwipeAnimation extends Animation {
    public final int mode;
    public final SwipeRefreshLayout layout;

    public SwipeAnimation(SwipeRefreshLayout layout, int mode) {
        super();
        this.mode = mode;
        this.layout = layout;
    }

    @Override
    public final void applyTransformation(float progress, Transformation t) {
        switch (this.mode) {
            case 0:
                // Modes 0 and 1 mirror each other: progress runs 0 to 1 for growing and 1 to 0 for
                // shrinking.
                this.layout.setAnimationProgress(progress);
                break;
            case 1:
                this.layout.setAnimationProgress(1.0f - progress);
                break;
            case 2:
                SwipeRefreshLayout swipeRefreshLayout = this.layout;
                // Moves linearly from mFrom to mSpinnerOffsetEnd - |mOriginalOffsetTop|. The offset
                // passed is the difference from the circle's current top, e.g. mFrom 0, target 64
                // and progress 0.5 give top 32.
                int target = swipeRefreshLayout.mSpinnerOffsetEnd - Math.abs(swipeRefreshLayout.mOriginalOffsetTop);
                int from = swipeRefreshLayout.mFrom;
                swipeRefreshLayout.setTargetOffsetTopAndBottom((from + ((int)((target - from) * progress))) - swipeRefreshLayout.mCircleView.getTop());
                // The arrow scale falls from 1 to 0 as the animation progresses.
                swipeRefreshLayout.mProgress.setArrowScale(1.0f - progress);
                break;
            default:
                this.layout.moveToStart(progress);
                break;
        }
    }
}
