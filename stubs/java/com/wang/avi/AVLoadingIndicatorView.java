/*
 * Stand-in for the AVLoadingIndicatorView library's view (com.wang.avi), which no package registry
 * serves here. A small view that lets its indicator controller draw an animated loading indicator.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.wang.avi.indicator.BaseIndicatorController;

public class AVLoadingIndicatorView extends View {
    /** Width and height in dp when the layout leaves the size to the view. */
    private static final int DEFAULT_SIZE = 40;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BaseIndicatorController indicator;

    /**
     * Without an AttributeSet constructor this view cannot be inflated from XML, unlike the
     * library.
     */
    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** The controller draws the indicator; its target must be this view. */
    public void setIndicator(BaseIndicatorController indicator) {
        this.indicator = indicator;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(DEFAULT_SIZE * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicator != null) {
            indicator.draw(canvas, paint);
        }
    }
}
