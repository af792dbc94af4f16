package app.refresh;

import android.animation.ValueAnimator;

/** Moves the ring one frame: the colour step, then trims and rotation, then a redraw. */
public final class RingUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final RefreshSpinnerDrawable drawable;
    public final RingState ring;

    public RingUpdateListener(RefreshSpinnerDrawable drawable, RingState ring) {
        this.drawable = drawable;
        this.ring = ring;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float progress = (Float) animation.getAnimatedValue();
        RefreshSpinnerDrawable.interpolateColor(progress, ring);
        drawable.applyAnimationStep(progress, ring, false);
        drawable.invalidateSelf();
    }
}
