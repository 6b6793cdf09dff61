package com.wang.avi.a;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.a_2;

import java.util.ArrayList;

/**
 * Indicator of three dots that pulse one after another.
 */
public class a extends a_2 {

    private float[] b = new float[]{1, 1, 1};

    @Override
    public void a(Canvas canvas, Paint paint) {

        float circleSpacing = 4;
        // Three diameters plus two 4-pixel gaps fit the smaller of c() and d(). For example, 100
        // gives a radius of (100 - 8) / 6 ≈ 15.3.
        float radius = (Math.min(c(), d()) - circleSpacing * 2) / 6;
        // The first centre sits one diameter plus one gap left of c()/2, which puts the middle dot
        // at c()/2.
        float x = c() / 2 - (radius * 2 + circleSpacing);
        float y = d() / 2;
        for (int i = 0; i < 3; i++) {
            canvas.save();
            float translateX = x + radius * 2 * i + circleSpacing * i;
            canvas.translate(translateX, y);
            canvas.scale(b[i], b[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    /**
     * @see a_2#a()
     */
    @Override
    public ArrayList<ValueAnimator> a() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        // Delays 120 ms apart make the dots shrink in turn.
        int[] delays = new int[]{120, 240, 360};
        for (int i = 0; i < 3; i++) {
            final int finalI = i;
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.3f, 1);
            scaleAnim.setDuration(750);
            scaleAnim.setRepeatCount(-1);
            scaleAnim.setStartDelay(delays[i]);
            a(scaleAnim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // This stores the scale for dot finalI, which the draw loop reads.
                    b[finalI] = (float) animation.getAnimatedValue();
                    b();
                }
            });
            animators.add(scaleAnim);
        }
        return animators;
    }
}
