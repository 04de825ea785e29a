/*
 * Stand-in for ViewPagerIndicator's UnderlinePageIndicator (com.viewpagerindicator), which no
 * package registry serves here. A small view that draws a bar under the part of its width that
 * stands for the current page of a ViewPager; the bar fades out while the pager rests.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint();
    private int selectedColor;
    private ViewPager pager;
    private int fadeDelay;
    private int fadeLength;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private int scrollPosition;
    private float scrollOffset;
    /** When the pager last moved; the fade starts fadeDelay ms after it. */
    private long lastMoved;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        // XML attributes are ignored here, unlike the library; colour and fade timing start at
        // zero until set.
        super(context, attrs);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    /** Milliseconds the bar stays fully shown after the pager stops. */
    public void setFadeDelay(int millis) {
        fadeDelay = millis;
    }

    /** Milliseconds the bar takes to fade out. */
    public void setFadeLength(int millis) {
        fadeLength = millis;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // No adapter check here; the library throws IllegalStateException.
        pager.addOnPageChangeListener(this);
        scrollPosition = pager.getCurrentItem();
        lastMoved = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
        if (count == 0) {
            return;
        }
        int alpha = 255;
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            long fading = SystemClock.uptimeMillis() - lastMoved - fadeDelay;
            if (fading >= fadeLength) {
                alpha = 0;
            } else if (fading > 0) {
                alpha = Math.round(255 * (1 - fading / (float) fadeLength));
            }
            if (alpha > 0) {
                postInvalidateOnAnimation();
            }
        }
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + (scrollPosition + scrollOffset) * pageWidth;
        paint.setColor(selectedColor);
        paint.setAlpha(alpha * Color.alpha(selectedColor) / 255);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPosition = position;
        scrollOffset = positionOffset;
        lastMoved = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        lastMoved = SystemClock.uptimeMillis();
        invalidate();
    }
}
