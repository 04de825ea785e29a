/*
 * A LinearLayout that slides up over its own top padding while nested content scrolls, and that
 * can paint an extra background behind its children. Nested pre-scrolls and pre-flings from
 * descendants feed parallaxHeader. That method shifts the view with translationY, grows its height
 * by the same amount, and then pings the listener. currentHeight and minHeight are shared with
 * resetParallax, which animates the view back down to the first height it recorded. Touches,
 * scroll changes and over-scrolls are also forwarded to the listener when one is set.
 */
package se.lanteno.dynapp.parallax;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ParallaxTabView extends LinearLayout {
    private static final String TAG = ParallaxTabView.class.getSimpleName();
    /**
     * Painted beneath the children by onDraw; while null, nothing extra is drawn.
     */
    private Drawable extraBackground;
    private OnScrollChangedListener listener;
    /**
     * Height last applied by parallaxHeader; it stays 0 until the first call, which starts from
     * the measured height.
     */
    private int currentHeight;
    /**
     * Lower clamp for currentHeight, taken once from the first height seen; while it is 0,
     * resetParallax does nothing.
     */
    private int minHeight;

    public ParallaxTabView(Context context) {
        super(context);
    }

    public ParallaxTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ParallaxTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(null != extraBackground) {
            // The top edge may reach above the view by half the top padding but no higher, and the
            // bottom is extended by the scroll offset.
            int minBounds = getPaddingTop() * (-1) / 2;
            int bounds = Math.max(minBounds, getTop());
            extraBackground.setBounds(0, bounds, getWidth(), getHeight() + getScrollY());
            extraBackground.draw(canvas);
        }
        // Drawn after the extra background, so the layout's own drawing lands on top of it.
        super.onDraw(canvas);
    }

    public void setTabBackground(Drawable drawable) {
        this.extraBackground = drawable;
        // A LinearLayout without background or dividers skips onDraw, which paints this background.
        setWillNotDraw(false);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final boolean handled;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            handled = super.onTouchEvent(ev);
        } else {
            // Lifting the finger lets the listener reset the header, whether or not this view then
            // handles the touch.
            if(ev.getAction() == MotionEvent.ACTION_UP) {
                if(null != listener)
                    listener.resetHeader();
            }

            // Only touches at or below the scrolled padding edge are handled: with paddingTop 200
            // and scrollY 50, y must be at least 150, otherwise false is returned.
            if(getPaddingTop() - getScrollY() <= ev.getY()) {
                handled = super.onTouchEvent(ev);
            } else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if(listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setListener(OnScrollChangedListener listener) {
        this.listener = listener;
        invalidate();
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        final boolean overscroll;
        if(null == listener) {
            overscroll = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                                            maxOverScrollX, maxOverScrollY, isTouchEvent);
        } else {
            // The listener gets first say, and when it reports the over-scroll as used,
            // LinearLayout's own over-scroll is skipped.
            boolean usedX = listener.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                                                  maxOverScrollX, maxOverScrollY, isTouchEvent);
            overscroll = usedX ? true : super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                                                           maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return overscroll;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Accepting every nested scroll on any axis lets descendants report their pre-scrolls and
        // pre-flings here.
        return true;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Only the vertical part is consumed, and the child scrolls by whatever remains of dy.
        consumed[1] = parallaxHeader(dy, target.getScrollY());
        notifyListener();
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        final boolean consumed;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            consumed = false;
        } else {
            int frameRate = 60;
            // Turns velocity in pixels per second into one frame's distance at 60 fps; the cast
            // happens before the division, so 1200.7 gives 20.
            int dy = (int) velocityY / frameRate;
            dy = parallaxHeader(dy, target.getScrollY());
            notifyListener();
            // Only upward consumption claims the fling, so a downward move still returns false.
            consumed = dy > 0;
        }
        return consumed;
    }

    /**
     * Returns how many pixels it took. A positive dy slides the view up until translationY reaches
     * -paddingTop. A negative dy slides it back toward 0, but only while the target sits at scroll
     * 0. The height changes by the same amount, so apart from the minHeight clamp the bottom edge
     * stays put.
     */
    private int parallaxHeader(int dy, int targetScrollY) {
        int consumed = 0;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The code below doesn't make sense for lower versions
            return consumed;
        }

        if (dy > 0) {
            int up = this.getPaddingTop() + (int) this.getTranslationY();
            // Example: paddingTop 200, translationY -150 and dy 80 give up = 50, so 50 is consumed
            // and translationY ends at -200.
            consumed = Math.min(up, dy);
            this.setTranslationY(this.getTranslationY() - consumed);
            currentHeight = currentHeight == 0 ? this.getMeasuredHeight() : currentHeight;
            minHeight = minHeight == 0 ? currentHeight : minHeight;
            currentHeight = (currentHeight + consumed < minHeight) ? minHeight : currentHeight + consumed;
            // Swaps in FrameLayout params with full width and the new height, which requests a
            // fresh layout.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, currentHeight);
            this.setLayoutParams(layoutParams);
        } else if (dy < 0 && targetScrollY == 0) {
            int down = (int) this.getTranslationY();
            // Both values are at most 0, so max caps the move at the remaining offset:
            // translationY -30 and dy -80 consume -30.
            consumed = Math.max(down, dy);
            this.setTranslationY(this.getTranslationY() - consumed);
            currentHeight =  currentHeight == 0 ? this.getMeasuredHeight() : currentHeight;
            minHeight = minHeight == 0 ? currentHeight : minHeight;
            currentHeight = (currentHeight + consumed < minHeight) ? minHeight : currentHeight + consumed;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, currentHeight);
            this.setLayoutParams(layoutParams);
        }
        return consumed;
    }

    private void notifyListener() {
        if(listener != null) {
            // The zero offsets only signal that the header moved.
            listener.onScrollChanged(0, 0, 0, 0);
        }
    }

    public void resetParallax() {
        if(minHeight > 0) {
            // Fixed when the animation starts: the whole distance from the current height down to
            // minHeight.
            final double totalLength = this.currentHeight - this.minHeight;
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Find remaining length to minHeight
                    int totalLengthLeft = (int) (totalLength * (1 - interpolatedTime));
                    int currentLengthLeft = currentHeight - minHeight;
                    // Each frame moves only the gap between the actual and scheduled remaining
                    // lengths. With totalLength 200 at time 0.25, 150 should remain; if 200 still
                    // remains, travel is 50.
                    int travelLength = currentLengthLeft - totalLengthLeft;
                    // Passing 0 as the target scroll takes the downward branch of parallaxHeader.
                    parallaxHeader(-travelLength, 0);
                    notifyListener();
                }
            };
            animation.setDuration(300);
            startAnimation(animation);
        }
    }
}
