package app.refresh;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
                // Moves linearly from v to x - |w|. The offset passed is the difference from t's
                // current top, e.g. v 0, target 64 and progress 0.5 give top 32.
                int i = swipeRefreshLayout.x - Math.abs(swipeRefreshLayout.w);
                int i2 = swipeRefreshLayout.v;
                swipeRefreshLayout.setTargetOffsetTopAndBottom((i2 + ((int)((i - i2) * progress))) - swipeRefreshLayout.t.getTop());
                RefreshSpinnerDrawable refreshSpinnerDrawable = swipeRefreshLayout.z;
                float f = 1.0f - progress;
                RingState ringState = refreshSpinnerDrawable.state;
                // The arrow scale falls from 1 to 0 as the animation progresses.
                if (f != ringState.arrowScale) {
                    ringState.arrowScale = f;
                }
                refreshSpinnerDrawable.invalidateSelf();
                break;
            default:
                this.layout.k(progress);
                break;
        }
    }
}
