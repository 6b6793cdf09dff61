/*
 * One dot of the pattern grid: its number, grid position, centre in layout pixels and the image
 * that shows whether it is selected. hitTest both finds and selects a dot, so a dot can be hit
 * only once until unhighlight clears it.
 */
package com.alvilio.diary.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

class PatternDot {
    private int id;
    private int row;
    private int column;

    private float centerX;
    private float centerY;

    private boolean selected;

    private Bitmap normalBitmap;
    private Bitmap selectedBitmap;

    private ImageView view;

    /**
     * Each dot decodes its own copies of the "dot" and "dot_sel" drawables, looked up by name in
     * the app package, and starts unselected.
     */
    PatternDot(int id, ImageView dotView, float centerX, float centerY, int column, int row, Context context) {
        this.id = id;
        view = dotView;
        this.centerX = centerX;
        this.centerY = centerY;
        this.column = column;
        this.row = row;

        selectedBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("dot_sel", "drawable", context.getPackageName()));
        normalBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("dot", "drawable", context.getPackageName()));

        unhighlight();
    }

    float getCenterX() {
        return centerX;
    }

    float getCenterY() {
        return centerY;
    }

    int getColumn() {
        return column;
    }

    int getRow() {
        return row;
    }

    int getValue() {
        return id;
    }

    void highlight() {
        view.setImageBitmap(selectedBitmap);
        selected = true;
    }

    void unhighlight() {
        view.setImageBitmap(normalBitmap);
        selected = false;
    }

    /**
     * The box is centred on the dot, viewWidth by viewHeight, with its edges excluded. Callers
     * pass half the dot size, so a 100 px dot is hit only within 25 px of its centre. A hit
     * highlights the dot.
     */
    boolean hitTest(float x, float y, float viewWidth, float viewHeight) {
        if (!selected && (x > getCenterX() - viewWidth/2 && x < getCenterX() + viewWidth/2)) {
            if (y > getCenterY() - viewHeight/2 && y < getCenterY() + viewHeight/2) {
                highlight();
                return true;
            }
        }
        return false;
    }
}
