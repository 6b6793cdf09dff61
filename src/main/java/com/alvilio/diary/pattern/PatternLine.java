/*
 * Fixed segment between two points in layout pixels, saved when a drag reaches a dot and redrawn
 * by the pattern view on each draw.
 */
package com.alvilio.diary.pattern;

class PatternLine {
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    PatternLine(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    float getStartX() {
        return startX;
    }

    float getStartY() {
        return startY;
    }

    float getEndX() {
        return endX;
    }

    float getEndY() {
        return endY;
    }
}
