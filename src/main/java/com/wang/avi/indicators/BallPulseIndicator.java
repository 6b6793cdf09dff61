package com.wang.avi.indicators;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

import java.util.ArrayList;

/**
 * Indicator of three dots that pulse one after another.
 */
public class BallPulseIndicator extends Indicator {

    /**
     * One scale per dot, indexed like the draw loop and the animators. It starts at 1 so the dots
     * draw at full size before any animator runs.
     */
    private float[] scaleFloats = new float[]{1, 1, 1};

    @Override
    public void draw(Canvas canvas, Paint paint) {

        float circleSpacing = 4;
        // Three diameters plus two 4-pixel gaps fit the smaller of getWidth() and getHeight(). For
        // example, 100 gives a radius of (100 - 8) / 6 ≈ 15.3.
        float radius = (Math.min(getWidth(), getHeight()) - circleSpacing * 2) / 6;
        // The first centre sits one diameter plus one gap left of getWidth()/2, which puts the middle
        // dot at getWidth()/2.
        float x = getWidth() / 2 - (radius * 2 + circleSpacing);
        float y = getHeight() / 2;
        for (int i = 0; i < 3; i++) {
            // Each dot is translated and scaled from a restored canvas. Without save/restore, the
            // translations and scales would add up from one dot to the next.
            canvas.save();
            // Each centre is one diameter plus one gap past the last. With a radius of 15.3, the
            // step is 34.6, so the centres sit at x, x + 34.6 and x + 69.2.
            float translateX = x + radius * 2 * i + circleSpacing * i;
            canvas.translate(translateX, y);
            canvas.scale(scaleFloats[i], scaleFloats[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    /**
     * @see Indicator#onCreateAnimators()
     */
    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        // Delays 120 ms apart make the dots shrink in turn.
        int[] delays = new int[]{120, 240, 360};
        for (int i = 0; i < 3; i++) {
            final int finalI = i;
            // Each cycle shrinks a dot to 30% and brings it back to full size within 750 ms. Every
            // repeat therefore starts and ends at 1.
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.3f, 1);
            scaleAnim.setDuration(750);
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnim.setStartDelay(delays[i]);
            addUpdateListener(scaleAnim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // This stores the scale for dot finalI, which the draw loop reads.
                    scaleFloats[finalI] = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animators.add(scaleAnim);
        }
        return animators;
    }
}
