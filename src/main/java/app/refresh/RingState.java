package app.refresh;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The ring RefreshSpinnerDrawable draws: its paints, colours, trims (fractions of a turn), the
 * values they started the current animation cycle from, and the arrow.
 */
public final class RingState {
    public final RectF arcBounds = new RectF();
    public final Paint paint = new Paint();
    public final Paint arrowPaint = new Paint();
    public final Paint circlePaint = new Paint();
    public int[] colors;
    public int colorIndex;
    public int currentColor;
    public float startTrim;
    public float endTrim;
    public float rotation;
    public float startTrimStart;
    public float endTrimStart;
    public float rotationStart;
    public float strokeWidth = 5.0f;
    public float centerRadius;
    public boolean showArrow;
    public Path arrowPath;
    public float arrowScale = 1.0f;
    public int arrowWidth;
    public int arrowHeight;
    public int alpha = 255;

    public RingState() {
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAntiAlias(true);
        circlePaint.setColor(0);
    }

    /** Selects the colour at index and makes it the current one. */
    public void setColorIndex(int index) {
        colorIndex = index;
        currentColor = colors[index];
    }
}
