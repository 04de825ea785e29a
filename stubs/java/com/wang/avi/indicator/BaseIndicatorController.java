/*
 * Stand-in for the AVLoadingIndicatorView library's indicator controller (com.wang.avi), which no
 * package registry serves here. One shared drawing for every indicator: a few shapes that grow and
 * shrink in turn; the indicator classes only choose how many, which shape and how they are laid out.
 */
package com.wang.avi.indicator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public abstract class BaseIndicatorController {
    protected static final int CIRCLE = 0;
    protected static final int SQUARE = 1;
    protected static final int LINE = 2;
    /** Shapes side by side. */
    protected static final int ROW = 0;
    /** Shapes in a square grid. */
    protected static final int GRID = 1;
    /** Shapes around a circle. */
    protected static final int RING = 2;
    /** Milliseconds of one round of the animation. */
    private static final long PERIOD = 1000;
    private final int count;
    private final int shape;
    private final int arrangement;
    private View target;

    protected BaseIndicatorController(int count, int shape, int arrangement) {
        this.count = count;
        this.shape = shape;
        this.arrangement = arrangement;
    }

    /** The view that shows this indicator, and is redrawn for each frame. */
    public void setTarget(View target) {
        this.target = target;
    }

    /** Draws the current frame in the target's bounds and asks for the next one. */
    public void draw(Canvas canvas, Paint paint) {
        // Concrete here with one shared drawing; in the library draw is abstract and each
        // indicator animates itself.
        float left = target.getPaddingLeft();
        float top = target.getPaddingTop();
        float width = target.getWidth() - left - target.getPaddingRight();
        float height = target.getHeight() - top - target.getPaddingBottom();
        int columns = arrangement == GRID ? (int) Math.ceil(Math.sqrt(count)) : arrangement == ROW ? count : 1;
        int rows = (count + columns - 1) / columns;
        float cell = Math.min(width / columns, height / rows);
        float ringRadius = 0;
        if (arrangement == RING && count > 1) {
            cell = Math.min(width, height) / 4;
            ringRadius = Math.min(width, height) / 2 - cell / 2;
        }
        float phase = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        paint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < count; i++) {
            float cx;
            float cy;
            if (arrangement == RING) {
                double angle = 2 * Math.PI * i / count - Math.PI / 2;
                cx = left + width / 2 + (float) (ringRadius * Math.cos(angle));
                cy = top + height / 2 + (float) (ringRadius * Math.sin(angle));
            } else {
                cx = left + width / 2 + (i % columns - (columns - 1) / 2f) * cell;
                cy = top + height / 2 + (i / columns - (rows - 1) / 2f) * cell;
            }
            // Each shape peaks a little after the one before it.
            float scale = 0.3f + 0.35f * (1 + (float) Math.cos(2 * Math.PI * (phase - (float) i / count)));
            float half = cell * 0.4f * scale;
            if (shape == CIRCLE) {
                canvas.drawCircle(cx, cy, half, paint);
            } else if (shape == SQUARE) {
                canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
            } else {
                canvas.drawRect(cx - cell * 0.15f, cy - half, cx + cell * 0.15f, cy + half, paint);
            }
        }
        // Here each frame requests the next; the library redraws from animators it can stop.
        target.postInvalidateOnAnimation();
    }
}
