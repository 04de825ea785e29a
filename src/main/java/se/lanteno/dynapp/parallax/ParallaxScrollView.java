/*
 * NestedScrollView that paints an optional background behind its content and passes scroll,
 * over-scroll and touch-release events to an OnScrollChangedListener, which ParallaxLayout
 * implements to move and stretch a header. Touches above the content's top edge, in the padding
 * area under the header, are not handled. Over-scroll goes to the listener first, and the view's
 * own over-scroll runs only when the listener returns false.
 */
package se.lanteno.dynapp.parallax;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ParallaxScrollView extends NestedScrollView {
		
	private static final String TAG = ParallaxScrollView.class.getSimpleName();
	
	private Drawable extraBackground;	
	private OnScrollChangedListener listener;
	
	public ParallaxScrollView(Context context) {
		super(context);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Example: top padding 200 gives a start of -100, and a child whose top is 200 raises it
		// to 200. The bottom adds getScrollY() because drawing happens in scrolled content
		// coordinates, so the background reaches the bottom of the visible area.
		if (extraBackground != null) {
			int offset = getPaddingTop() * -1 / 2;

			offset = Math.max(offset, getChildAt(0).getTop());

			extraBackground.setBounds(0, offset, getWidth(), getHeight() + getScrollY());
			extraBackground.draw(canvas);
		}
		super.onDraw(canvas);
	}
	
	public void setScrollBackground(Drawable background) {
	    extraBackground = background;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// Before Honeycomb touches pass straight through. Later, a release always resets the
		// header. paddingTop - scrollY is the content's top edge on screen, so with padding 200
		// scrolled by 50, touches above y = 150 return false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ret = super.onTouchEvent(ev);
		} else {
			if(ev.getAction() == MotionEvent.ACTION_UP && listener != null) {
				listener.resetHeader();
			}
			
			// Ignore touches above the content, under the parallax header
			if (getPaddingTop() - getScrollY() <= ev.getY()) {
				ret = super.onTouchEvent(ev);
			} else {
				ret = false;
			}
        }
		return ret;
	}
	
	// The scroll has changed, notify the listener
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (listener != null) {
			        listener.onScrollChanged(l, t, oldl, oldt);
			}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void setListener(OnScrollChangedListener listener) {
		this.listener = listener;
		invalidate();
	}
	
	// Scroll event happened, give the listener a chance to animate the view
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
	        int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
	        int maxOverScrollY, boolean isTouchEvent) {

	    final boolean ret;
	    if (listener == null) {
	        ret = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
	        scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	    } else {
	        boolean isCollapseAnimation = false;
	        // This parses as (listener result || isCollapseAnimation) ? true : super result, so
	        // the view scrolls itself only when the listener declines.
	        ret = listener.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
	        scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) ||
	        isCollapseAnimation ? true : super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
	        scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	    }
	    return ret;
	}
}
