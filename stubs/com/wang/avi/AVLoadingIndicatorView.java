// Stand-in for the loading indicator view: draws and animates the three-dot indicator until
// hidden; see README.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.wang.avi.indicators.BallPulseIndicator;

public class AVLoadingIndicatorView extends View {

    /**
     * This stub always uses the ball-pulse indicator in white and reads no layout attributes,
     * unlike the library view, which picks the indicator and its colour from its attributes.
     */
    private final Indicator indicator = new BallPulseIndicator();

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicator.setCallback(this);
    }

    /** Stops the animation and removes the view from the layout. */
    public void hide() {
        indicator.stop();
        setVisibility(GONE);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        indicator.setBounds(0, 0, w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        indicator.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isShown()) {
            indicator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        indicator.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The superclass constructor may call this before the indicator field is set.
        if (indicator == null) {
            return;
        }
        if (isShown() && isAttachedToWindow()) {
            indicator.start();
        } else {
            indicator.stop();
        }
    }
}
