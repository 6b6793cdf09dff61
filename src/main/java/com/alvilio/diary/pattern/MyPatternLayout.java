/*
 * A 3x3 pattern-lock view that turns a touch drag across nine dot images into a string of dot
 * numbers and draws lines between the dots. In set mode, a drag of at least four dots is reported
 * through onPatternEntered; in check mode, the drag is compared with the stored pattern and ends
 * in onMatch or onMismatch. onTouch relies on the dot centres that layoutDots measures once the
 * window gains focus. The gap helpers add the middle dot when a drag jumps two steps along a line,
 * and reset clears lines, highlights and the live segment between gestures.
 */
package com.alvilio.diary.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tupe.my.baby.diary.R;

import java.util.ArrayList;

public class MyPatternLayout  extends RelativeLayout implements View.OnTouchListener {
    Path path = new Path();
    private Context context;
    private ArrayList<PatternDot> dots;

    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;
    private ImageView dot5;
    private ImageView dot6;
    private ImageView dot7;
    private ImageView dot8;
    private ImageView dot9;

    private ArrayList<PatternLine> lines;
    private Paint paint;

    private PatternDot lastDot;
    private PatternListener listener;

    /**
     * True once the gesture has reached a dot; it decides whether the next dot gets a segment from
     * the previous one or a zero-length line.
     */
    private boolean drawing = false;
    /**
     * Saved pattern as concatenated dot numbers, for example "1235"; empty means no pattern is
     * set.
     */
    private String pattern = "";
    /**
     * Dots reached in the current check-mode gesture, compared with pattern on release.
     */
    private String enteredPattern = "";

    /**
     * Finger position and the centre of the last dot, in layout pixels; a zero start coordinate
     * means no live segment is drawn.
     */
    private int curY;
    private int curX;
    private int startY;
    private int startX;

    private int dotWidth;
    private int dotHeight;

    /**
     * False means check mode.
     */
    private boolean settingPattern = false;
    private boolean enabled = true;

    public MyPatternLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // A ViewGroup skips onDraw unless this flag is cleared, and the lines are drawn there.
        this.setWillNotDraw(false);
        this.setOnTouchListener(this);
        LayoutInflater.from(context).inflate(R.layout.my_pattern_layout, this);

        dot1 = (ImageView)findViewById(R.id.img1);
        dot2 = (ImageView)findViewById(R.id.img2);
        dot3 = (ImageView)findViewById(R.id.img3);
        dot4 = (ImageView)findViewById(R.id.img4);
        dot5 = (ImageView)findViewById(R.id.img5);
        dot6 = (ImageView)findViewById(R.id.img6);
        dot7 = (ImageView)findViewById(R.id.img7);
        dot8 = (ImageView)findViewById(R.id.img8);
        dot9 = (ImageView)findViewById(R.id.img9);

        dots = new ArrayList<PatternDot>();
        lines = new ArrayList<PatternLine>();

        // set up the line paint: color, style and antialiasing
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float scale = context.getResources().getDisplayMetrics().density;
        // Stroke of 8 density-independent pixels: on a density-2 screen it is 16 px.
        paint.setStrokeWidth(8*scale);

        // initialize the draw start and end points for the line
        curY = 0;
        curX = 0;
        startY = 0;
        startX = 0;

        path.lineTo(0,0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            layoutDots();
        }
    }

    /**
     * Rebuilds the dot list from the current image positions. Each centre is the image's top-left
     * corner plus half the size of dot1. Dot n gets column 1 for n 1-3, 2 for n 4-6 and 3 for n
     * 7-9, with row 1, 2, 3 inside each group; for example, dot 6 is column 2, row 3.
     */
    public void layoutDots() {
        // set up the pattern dots
        dotWidth = dot1.getWidth();
        dotHeight = dot1.getHeight();

        dots = new ArrayList<PatternDot>();
        dots.add(new PatternDot(1, dot1, dot1.getX() + dotWidth/2, dot1.getY() + dotHeight/2, 1, 1, context));
        dots.add(new PatternDot(2, dot2, dot2.getX() + dotWidth/2, dot2.getY() + dotHeight/2, 1, 2, context));
        dots.add(new PatternDot(3, dot3, dot3.getX() + dotWidth/2, dot3.getY() + dotHeight/2, 1, 3, context));
        dots.add(new PatternDot(4, dot4, dot4.getX() + dotWidth/2, dot4.getY() + dotHeight/2, 2, 1, context));
        dots.add(new PatternDot(5, dot5, dot5.getX() + dotWidth/2, dot5.getY() + dotHeight/2, 2, 2, context));
        dots.add(new PatternDot(6, dot6, dot6.getX() + dotWidth/2, dot6.getY() + dotHeight/2, 2, 3, context));
        dots.add(new PatternDot(7, dot7, dot7.getX() + dotWidth/2, dot7.getY() + dotHeight/2, 3, 1, context));
        dots.add(new PatternDot(8, dot8, dot8.getX() + dotWidth/2, dot8.getY() + dotHeight/2, 3, 2, context));
        dots.add(new PatternDot(9, dot9, dot9.getX() + dotWidth/2, dot9.getY() + dotHeight/2, 3, 3, context));
    }

    public void setColorTheme(int color) {
        // tint all dots with the given color
        dot1.setColorFilter(color);
        dot2.setColorFilter(color);
        dot3.setColorFilter(color);
        dot4.setColorFilter(color);
        dot5.setColorFilter(color);
        dot6.setColorFilter(color);
        dot7.setColorFilter(color);
        dot8.setColorFilter(color);
        dot9.setColorFilter(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setBackgroundColor(Color.TRANSPARENT);
        for (PatternLine line : lines)
            canvas.drawLine(line.getStartX(), line.getStartY(), line.getEndX(), line.getEndY(), paint);

        // Live segment from the last dot to the finger, skipped while either start coordinate is
        // zero.
        if (startX != 0 && startY != 0)
            canvas.drawLine(startX, startY, curX, curY, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                enteredPattern = "";
                // Starting a gesture in set mode throws away the pattern recorded so far, whether
                // or not it starts on a dot.
                if (settingPattern)
                    pattern = "";

                // In check mode with no saved pattern, this touch switches the view to set mode
                // and records nothing; the user has to touch again.
                if (settingPattern || !pattern.equals("")) {
                    for (PatternDot dot : dots) {
                        // Half the dot size is passed as the hit box size; hitTest also highlights
                        // the dot and ignores dots already selected.
                        if (dot.hitTest(x, y, dotWidth / 2, dotHeight / 2)) {
                            startX = (int) dot.getCenterX();
                            startY = (int) dot.getCenterY();
                            curX = (int) dot.getCenterX();
                            curY = (int) dot.getCenterY();

                            if (!settingPattern)
                                enteredPattern += dot.getValue();
                            else if (settingPattern) {
                                pattern = "";
                                pattern += dot.getValue();
                            }

                            lastDot = dot;
                            drawing = true;
                        }
                    }
                }
                else {
                    Toast.makeText(context, "PLEASE SET PASSWORD FIRST", Toast.LENGTH_SHORT).show();
                    reset();
                    enterSetMode();
                }

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - curX);
                float dy = Math.abs(y - curY);

                // Moves of less than 4 px from the last point are ignored, which limits hit tests.
                if (dx >= 4 || dy >= 4) {
                    curX = (int)event.getX();
                    curY = (int)event.getY();

                    for (PatternDot dot : dots) {
                        if (dot.hitTest(curX, curY, dotWidth / 2, dotHeight / 2)) {
                            // A gesture that started on a dot saves a segment from the previous
                            // dot's centre to this one; a gesture that started off the dots gets a
                            // zero-length line at the first dot reached.
                            if (drawing)
                                lines.add(new PatternLine(startX, startY, dot.getCenterX(), dot.getCenterY()));
                            else {
                                lines.add(new PatternLine(dot.getCenterX(), dot.getCenterY(), dot.getCenterX(), dot.getCenterY()));
                                drawing = true;
                            }
                            // find any aligned gaps
                            if (lastDot != null) {
                                // Gap dots are appended before the current dot so the string keeps
                                // drag order; for example, dot 1 to dot 3 gives "1", "2", "3".
                                if (dot.getColumn() == lastDot.getColumn() && dot.getRow() != lastDot.getRow())
                                    fillVerticalGap(dot.getColumn(), dot.getRow(), lastDot.getColumn(), lastDot.getRow());
                                else if (dot.getColumn() != lastDot.getColumn() && dot.getRow() == lastDot.getRow())
                                    fillHorizontalGap(dot.getColumn(), dot.getRow(), lastDot.getColumn(), lastDot.getRow());
                                else if (dot.getColumn() == dot.getRow() && lastDot.getColumn() == lastDot.getRow())
                                    fillDiagonalGap(dot.getColumn(), dot.getRow(), lastDot.getColumn(), lastDot.getRow());
                                else if (dot.getColumn() == lastDot.getRow() && lastDot.getColumn() == dot.getRow())
                                    fillDiagonalGap(dot.getColumn(), dot.getRow(), lastDot.getColumn(), lastDot.getRow());
                            }
                            if (!settingPattern)
                                enteredPattern += dot.getValue();
                            else
                                pattern += dot.getValue();

                            startX = (int) dot.getCenterX();
                            startY = (int) dot.getCenterY();

                            lastDot = dot;
                        }
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (!settingPattern) {
                    if (pattern.equals(enteredPattern)) {
                        if (listener != null)
                            listener.onMatch();
                    } else {
                        if (listener != null)
                            listener.onMismatch();
                    }
                    reset();
                } else {
                    // Each dot number is one digit, so a length under 4 means fewer than four
                    // dots; the toast is skipped when no segment was added during the drag.
                    if (pattern.length() < 4) {
                        pattern = "";
                        enterSetMode();
                        if (lines.size() > 0)
                            Toast.makeText(context, "PLEASE CONNECT AL LEAST 4 DOTS", Toast.LENGTH_SHORT).show();
                        reset();
                    } else {
                        // Lines and highlights stay so the user sees the pattern; only the live
                        // segment is cleared.
                        if (listener != null)
                            listener.onPatternEntered(pattern);
                        curY = 0;
                        curX = 0;
                        startY = 0;
                        startX = 0;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken away mid-drag counts for nothing; the grid starts clean.
                reset();
                invalidate();
                break;
        }
        // Returning true keeps the rest of the gesture's events coming to this listener.
        return true;
    }

    /**
     * Leaves pattern and enteredPattern alone; the mode methods and onTouch clear those as needed.
     */
    public void reset() {
        // reset the widget to its original state
        curY = 0;
        curX = 0;
        startY = 0;
        startX = 0;

        for (PatternDot dot : dots) {
            dot.unhighlight();
        }
        lastDot = null;
        lines.clear();
        drawing = false;
    }

    /**
     * Handles two-step diagonals only. The skipped dot has column and row both equal to the
     * absolute difference 2, which is dot 5; from dot 1 (1,1) to dot 9 (3,3), both differences are
     * 2.
     */
    private void fillDiagonalGap(int column, int row, int lastColumn, int lastRow) {
        int diffX = column - lastColumn;
        if (Math.abs(diffX) > 1) {
            int diffY = row - lastRow;
            if (Math.abs(diffY) > 1) {
                for (PatternDot dot : dots) {
                    if (dot.getColumn() == Math.abs(diffX) && dot.getRow() == Math.abs(diffY)) {
                        dot.highlight();
                        if (settingPattern)
                            pattern += dot.getValue();
                        else
                            enteredPattern += dot.getValue();
                    }
                }
            }
        }
    }

    /**
     * Same row with columns two apart: the middle dot has column |diffX| = 2 in that row; for
     * example, dot 1 (column 1, row 1) to dot 7 (column 3, row 1) adds dot 4.
     */
    private void fillHorizontalGap(float column, float row, float lastColumn, float lastRow) {
        float diffX = column - lastColumn;
        if (Math.abs(diffX) > 1) {
            for (PatternDot dot : dots) {
                if (dot.getColumn() == Math.abs(diffX) && dot.getRow() == row) {
                    dot.highlight();
                    if (settingPattern)
                        pattern += dot.getValue();
                    else
                        enteredPattern += dot.getValue();
                }
            }
        }
    }

    /**
     * Same column with rows two apart: for example, dot 1 (row 1) to dot 3 (row 3) in column 1
     * adds dot 2.
     */
    private void fillVerticalGap(float column, float row, float lastColumn, float lastRow) {
        float diffY = row - lastRow;
        if (Math.abs(diffY) > 1) {
            for (PatternDot dot : dots) {
                if (dot.getColumn() == column && dot.getRow() == Math.abs(diffY)) {
                    dot.highlight();
                    if (settingPattern)
                        pattern += dot.getValue();
                    else
                        enteredPattern += dot.getValue();
                }
            }
        }
    }

    /**
     * Clearing pattern here means the next set-mode gesture builds its string from empty.
     */
    public void enterSetMode() {
        // this enables pattern setting
        pattern = "";
        settingPattern = true;
    }

    public void enterCheckMode() {
        // this enables pattern checking
        enteredPattern = "";
        settingPattern = false;
    }

    /**
     * Compared by string equality with the dot numbers of the next check-mode gesture, so it must
     * use the same digits 1 to 9.
     */
    public void setPattern(String savedPattern) {
        // set the pattern to match
        pattern = savedPattern;
    }

    public void setListener(PatternListener patternListener) {
        this.listener = patternListener;
    }

    /**
     * Affects the connecting lines only; setColorTheme tints the dots.
     */
    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Takes an int, so it overloads View.setAlpha(float) rather than replacing it; only the line
     * paint's alpha, 0 to 255, changes.
     */
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }
}
