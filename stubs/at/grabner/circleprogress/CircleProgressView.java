// Stand-in for the circle progress view: draws a rim, a fill circle and a bar for value/maxValue; see README.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int barWidth = 10;
    private int rimWidth = 10;
    private int fillCircleColor = Color.TRANSPARENT;
    private int rimColor = Color.LTGRAY;
    private int barColor = Color.DKGRAY;
    private float maxValue = 100;
    private float value;

    /**
     * Only passes attrs to View; the library's view also reads its own XML attributes, such as
     * value and colours, from them.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        invalidate();
    }

    /**
     * Ignores the direction, so the bar always sweeps clockwise from the top; the library's view
     * stores it and sweeps counter-clockwise for CCW.
     */
    public void setDirection(Direction direction) {
        invalidate();
    }

    public void setFillCircleColor(int color) {
        fillCircleColor = color;
        invalidate();
    }

    public void setRimColor(int color) {
        rimColor = color;
        invalidate();
    }

    public void setBarColor(int color) {
        barColor = color;
        invalidate();
    }

    /** Accepted and ignored: no contours are drawn. */
    public void setInnerContourSize(float size) {
    }

    /** Accepted and ignored: no contours are drawn. */
    public void setOuterContourSize(float size) {
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        // The circle line runs through the middle of the wider stroke, so both strokes fit inside.
        float radius = (Math.min(width, height) - Math.max(barWidth, rimWidth)) / 2;
        if (radius <= 0) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillCircleColor);
        canvas.drawCircle(cx, cy, radius - rimWidth / 2f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(rimWidth);
        paint.setColor(rimColor);
        canvas.drawCircle(cx, cy, radius, paint);

        float fraction = maxValue > 0 ? Math.max(0, Math.min(1, value / maxValue)) : 0;
        float sweep = 360 * fraction;
        paint.setStrokeWidth(barWidth);
        paint.setColor(barColor);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, -90, sweep, false, paint);
    }
}
