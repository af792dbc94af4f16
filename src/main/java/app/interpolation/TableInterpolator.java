package app.interpolation;

import android.view.animation.Interpolator;

/**
 * Interpolates linearly between values sampled at equal steps from 0 to 1.
 */
public final class TableInterpolator implements Interpolator {
    /** The material ease curve, cubic-bezier(0.4, 0, 0.2, 1), sampled at 201 points. */
    public static final float[] VALUES = new float[201];

    static {
        for (int i = 0; i < VALUES.length; i++) {
            float x = i / 200f;
            // Finds the curve parameter whose x is the sample point, then takes its y.
            float low = 0f, high = 1f, t = x;
            for (int step = 0; step < 40; step++) {
                t = (low + high) / 2f;
                if (bezier(t, 0.4f, 0.2f) < x) low = t; else high = t;
            }
            VALUES[i] = bezier(t, 0f, 1f);
        }
    }

    private static float bezier(float t, float p1, float p2) {
        float u = 1f - t;
        return 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t;
    }

    public final float[] values;
    public final float stepSize;

    public TableInterpolator(float[] values) {
        this.values = values;
        this.stepSize = 1f / (values.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1f) return 1f;
        if (input <= 0f) return 0f;
        int position = Math.min((int) (input * (values.length - 1)), values.length - 2);
        float weight = (input - position * stepSize) / stepSize;
        return values[position] + weight * (values[position + 1] - values[position]);
    }
}
