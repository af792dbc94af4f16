/*
 * Draws and animates a circular progress ring: an arc with an optional arrowhead at its leading
 * end, over a circle painted with the state's circlePaint. All geometry, colours, trims and
 * rotations live in one RingState that start(), stop(), applyAnimationStep and draw() share. One
 * looping ValueAnimator gets update and end listeners that are handed both this drawable and that
 * state, and applyAnimationStep turns an animator fraction into the trim and rotation values that
 * draw() reads. Rotation is applied twice: the canvas turns by this drawable's rotation in
 * degrees, and the arc by the ring's own rotation in turns.
 */
package app.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.animation.LinearInterpolator;

import app.interpolation.TableInterpolator;

/** Pull-to-refresh uchun material aylana spinner (chizilgan kadr). */
public final class RefreshSpinnerDrawable extends Drawable implements Animatable {

    /**
     * Keeps the animator fraction moving evenly. The easing of the arc ends is done separately by
     * materialInterpolator inside applyAnimationStep.
     */
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final TableInterpolator materialInterpolator = new TableInterpolator(TableInterpolator.VALUES);
    /**
     * Single-entry palette, so in interpolateColor the next index (0 + 1) % 1 is 0 again and the
     * ring colour never changes.
     */
    public static final int[] colors = new int[]{Color.BLACK};
    public final Resources resources;
    public final ValueAnimator animator;
    /**
     * Whole-drawable rotation in degrees, used by draw(). applyAnimationStep sets it and stop()
     * zeroes it.
     */
    public float rotation;
    public float startRotation;
    public final RingState state;
    /**
     * When set, applyAnimationStep shrinks the existing arc toward a sliver and skips the normal
     * grow-and-shrink cycle.
     */
    public boolean transitioning;

    public RefreshSpinnerDrawable(Context context) {
        this.resources = context.getResources();
        RingState ringState = new RingState();
        this.state = ringState;
        ringState.colors = colors;
        ringState.setColorIndex(0);
        ringState.strokeWidth = 2.5f;
        ringState.paint.setStrokeWidth(2.5f);
        invalidateSelf();
        // 0 to 1 is one cycle; the animation loops until cancel().
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new RingUpdateListener(this, ringState));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(linearInterpolator);
        animator.addListener(new RingAnimatorListener(this, ringState));
        this.animator = animator;
    }

    @Override
    public final void setAlpha(int alpha) {
        // Kept in the state and applied to the arc and arrow paints at draw time.
        this.state.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        // Only the arc paint gets the filter; the arrow and circle paints are left unchanged.
        this.state.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void start() {
        this.animator.cancel();
        RingState ringState = this.state;
        // Snapshots the current trims and rotation as the starting point that applyAnimationStep
        // interpolates from.
        float startTrim = ringState.startTrim;
        ringState.startTrimStart = startTrim;
        float endTrim = ringState.endTrim;
        ringState.endTrimStart = endTrim;
        ringState.rotationStart = ringState.rotation;
        // If an arc is still visible, a 666 ms transition (half the 1332 ms cycle) shrinks it from
        // where it is. Only an empty arc, with equal ends, resets everything and runs the normal
        // cycle.
        if (endTrim != startTrim) {
            this.transitioning = true;
            this.animator.setDuration(666L);
            this.animator.start();
            return;
        }
        ringState.setColorIndex(0);
        ringState.startTrimStart = 0.0f;
        ringState.endTrimStart = 0.0f;
        ringState.rotationStart = 0.0f;
        ringState.startTrim = 0.0f;
        ringState.endTrim = 0.0f;
        ringState.rotation = 0.0f;
        this.animator.setDuration(1332L);
        this.animator.start();
    }

    @Override
    public final void stop() {
        // Cancelling first keeps the animator from writing the state again after it has been
        // cleared below.
        this.animator.cancel();
        this.rotation = 0.0f;
        RingState ringState = this.state;
        if (ringState.showArrow) {
            ringState.showArrow = false;
        }
        ringState.setColorIndex(0);
        ringState.startTrimStart = 0.0f;
        ringState.endTrimStart = 0.0f;
        ringState.rotationStart = 0.0f;
        ringState.startTrim = 0.0f;
        ringState.endTrim = 0.0f;
        ringState.rotation = 0.0f;
        invalidateSelf();
    }

    /** Oxirgi chorakda joriy rangdan keyingi rangga kanal bo'yicha o'tadi. */
    public static void interpolateColor(float progress, RingState ringState) {
        // Colour changes only in the last quarter. For example, progress 0.875 gives fraction 0.5,
        // so a red channel going from 0 to 255 becomes 127.
        if (progress > 0.75f) {
            float fraction = (progress - 0.75f) / 0.25f;
            int[] ringColors = ringState.colors;
            int index = ringState.colorIndex;
            int startColor = ringColors[index];
            int endColor = ringColors[(index + 1) % ringColors.length];
            int startA = startColor >> 24 & 0xff;
            int startR = startColor >> 16 & 0xff;
            int startG = startColor >> 8 & 0xff;
            int startB = startColor & 0xff;
            ringState.currentColor = (startA + (int) (((endColor >> 24 & 0xff) - startA) * fraction)) << 24
                    | (startR + (int) (((endColor >> 16 & 0xff) - startR) * fraction)) << 16
                    | (startG + (int) (((endColor >> 8 & 0xff) - startG) * fraction)) << 8
                    | (startB + (int) (fraction * ((endColor & 0xff) - startB)));
            return;
        }
        ringState.currentColor = ringState.colors[ringState.colorIndex];
    }

    public final void applyAnimationStep(float progress, RingState ringState, boolean repeating) {
        if (this.transitioning) {
            interpolateColor(progress, ringState);
            // Rounds the start rotation up to the next whole turn count. For example,
            // rotationStart 0.5 gives floor(0.625) + 1 = 1, and 0.9 gives floor(1.125) + 1 = 2.
            float targetRotation = (float) (Math.floor(ringState.rotationStart / 0.8f) + 1.0d);
            float startTrimStart = ringState.startTrimStart;
            float endTrimStart = ringState.endTrimStart;
            // The tail moves toward the head and stops 0.01 turns short. For example,
            // startTrimStart 0.2 and endTrimStart 0.6 give startTrim 0.59 at progress 1, a 3.6°
            // sliver.
            ringState.startTrim = (endTrimStart - 0.01f - startTrimStart) * progress + startTrimStart;
            ringState.endTrim = endTrimStart;
            float rotationStart = ringState.rotationStart;
            ringState.rotation = (targetRotation - rotationStart) * progress + rotationStart;
        } else if (progress != 1.0f || repeating) {
            float rotationStart = ringState.rotationStart;
            float startTrim;
            float endTrim;
            // In the first half the tail stays put and the head runs ahead by eased length × 0.79
            // + 0.01 turns. In the second half the head stays 0.79 ahead of the start and the tail
            // catches up by the same rule.
            if (progress < 0.5f) {
                startTrim = ringState.startTrimStart;
                endTrim = materialInterpolator.getInterpolation(progress / 0.5f) * 0.79f + 0.01f + startTrim;
            } else {
                endTrim = ringState.startTrimStart + 0.79f;
                startTrim = endTrim - ((1.0f - materialInterpolator.getInterpolation((progress - 0.5f) / 0.5f)) * 0.79f + 0.01f);
            }
            // The ring gains 0.21 turns per cycle, and the whole drawable gains 216°. E.g. progress
            // 0.5 with startRotation 0 gives 108°.
            float ringRotation = 0.20999998f * progress + rotationStart;
            float groupRotation = (progress + startRotation) * 216.0f;
            ringState.startTrim = startTrim;
            ringState.endTrim = endTrim;
            ringState.rotation = ringRotation;
            this.rotation = groupRotation;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.rotate(this.rotation, bounds.exactCenterX(), bounds.exactCenterY());
        RingState ringState = this.state;
        RectF rectF = ringState.arcBounds;
        float centerRadius = ringState.centerRadius;
        float halfStroke = ringState.strokeWidth / 2.0f;
        float width = centerRadius + halfStroke;
        // With no fixed radius, the ring fits the bounds. For example, 40×40 bounds, stroke 2.5
        // and arrow width 10 at scale 1 give 20 − max(5, 1.25) = 15, so the arrow stays inside.
        if (centerRadius <= 0.0f) {
            width = (Math.min(bounds.width(), bounds.height()) / 2.0f) -
                    Math.max((ringState.arrowWidth * ringState.arrowScale) / 2.0f, ringState.strokeWidth / 2.0f);
        }
        rectF.set(bounds.centerX() - width, bounds.centerY() - width, bounds.centerX() + width, bounds.centerY() + width);
        float startTrim = ringState.startTrim;
        float ringRotation = ringState.rotation;
        // Trims and rotation are fractions of a turn, multiplied by 360 to get degrees. For
        // example, startTrim 0.1, endTrim 0.35 and rotation 0.25 give a start of 126° and a sweep
        // of 90°.
        float startAngle = (startTrim + ringRotation) * 360.0f;
        float sweepAngle = ((ringState.endTrim + ringRotation) * 360.0f) - startAngle;
        Paint paint = ringState.paint;
        paint.setColor(ringState.currentColor);
        paint.setAlpha(ringState.alpha);
        float inset = ringState.strokeWidth / 2.0f;
        // The circle sits half a stroke inside the arc's rectangle; the inset is undone before the
        // arc is drawn.
        rectF.inset(inset, inset);
        canvas.drawCircle(rectF.centerX(), rectF.centerY(), rectF.width() / 2.0f, ringState.circlePaint);
        rectF.inset(-inset, -inset);
        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);
        if (ringState.showArrow) {
            Path path = ringState.arrowPath;
            // The path is made once and then reset and reused on later frames.
            if (path == null) {
                ringState.arrowPath = new Path();
                ringState.arrowPath.setFillType(Path.FillType.EVEN_ODD);
            } else {
                path.reset();
            }
            float radius = Math.min(rectF.width(), rectF.height()) / 2.0f;
            float halfArrowWidth = (ringState.arrowWidth * ringState.arrowScale) / 2.0f;
            ringState.arrowPath.moveTo(0.0f, 0.0f);
            ringState.arrowPath.lineTo(ringState.arrowWidth * ringState.arrowScale, 0.0f);
            ringState.arrowPath.lineTo((ringState.arrowWidth * ringState.arrowScale) / 2.0f, ringState.arrowHeight * ringState.arrowScale);
            // The triangle is built at the origin, then moved to the ring's rightmost point just
            // below the centre line. The canvas rotation by start + sweep then carries it to the
            // arc's leading end.
            ringState.arrowPath.offset((rectF.centerX() + radius) - halfArrowWidth, rectF.centerY() + (ringState.strokeWidth / 2.0f));
            ringState.arrowPath.close();
            Paint arrowPaint = ringState.arrowPaint;
            arrowPaint.setColor(ringState.currentColor);
            arrowPaint.setAlpha(ringState.alpha);
            canvas.save();
            canvas.rotate(startAngle + sweepAngle, rectF.centerX(), rectF.centerY());
            canvas.drawPath(ringState.arrowPath, arrowPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    @Override
    public final int getAlpha() {
        return this.state.alpha;
    }

    @Override
    public final boolean isRunning() {
        return this.animator.isRunning();
    }

    /**
     * Arguments are in dp and are multiplied by display density. For example, at density 2 a
     * radius of 11 becomes 22 px. Arrow sizes are truncated to whole pixels. Nothing is redrawn
     * here; setSizeForType invalidates afterwards.
     */
    public final void setSizeParams(float centerRadius, float strokeWidth, float arrowWidth, float arrowHeight) {
        DisplayMetrics metrics = this.resources.getDisplayMetrics();
        float radius = centerRadius * metrics.density;
        float density = metrics.density;
        float stroke = strokeWidth * density;
        RingState ringState = this.state;
        ringState.strokeWidth = stroke;
        ringState.paint.setStrokeWidth(stroke);
        ringState.centerRadius = radius;
        ringState.setColorIndex(0);
        ringState.arrowWidth = (int) (arrowWidth * density);
        ringState.arrowHeight = (int) (arrowHeight * density);
    }

    public final void setSizeForType(int type) {
        // Type 0 selects the larger ring; any other value selects the smaller one.
        if (type == 0) {
            setSizeParams(11.0f, 3.0f, 12.0f, 6.0f);
        } else {
            setSizeParams(7.5f, 2.5f, 10.0f, 5.0f);
        }
        invalidateSelf();
    }
}
