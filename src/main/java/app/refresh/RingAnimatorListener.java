package app.refresh;

import android.animation.Animator;

/**
 * At each repeat, finishes the cycle, keeps the ring where it ended as the next cycle's start and
 * moves to the next colour. The collapsing transition of start() is followed by the full cycle.
 */
public final class RingAnimatorListener implements Animator.AnimatorListener {
    public final RefreshSpinnerDrawable drawable;
    public final RingState ring;

    public RingAnimatorListener(RefreshSpinnerDrawable drawable, RingState ring) {
        this.drawable = drawable;
        this.ring = ring;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        drawable.startRotation = 0.0f;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        drawable.applyAnimationStep(1.0f, ring, true);
        ring.startTrimStart = ring.startTrim;
        ring.endTrimStart = ring.endTrim;
        ring.rotationStart = ring.rotation;
        ring.setColorIndex((ring.colorIndex + 1) % ring.colors.length);
        if (drawable.transitioning) {
            drawable.transitioning = false;
            animation.cancel();
            animation.setDuration(1332L);
            animation.start();
            ring.showArrow = false;
        } else {
            drawable.startRotation += 1.0f;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }
}
