/*
 * GridView that paints an optional background drawable behind its cells and passes scroll,
 * over-scroll and touch-release events to an OnScrollChangedListener, which ParallaxLayout
 * implements to move and stretch a header. Touches that land above the first visible cell are not
 * handled, and a release asks the listener to reset its header. Over-scroll goes to the listener
 * first, and the grid runs its own only when the listener declines.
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
import android.widget.GridView;

public class ParallaxGridView extends GridView {
	/**
	 * Painted behind the cells in onDraw; while it is null nothing extra is drawn.
	 */
	private Drawable extraBackground;
	private OnScrollChangedListener listener;
	
	public ParallaxGridView(Context context) {
		super(context);
	}

	public ParallaxGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Example: with top padding 200 the start is -100, and if the first row is showing with
		// its top at 150, the background spans from 150 to the bottom, so the padding area above
		// the rows stays uncovered. It is drawn before super.onDraw so it sits behind the cells.
		if(getChildCount() > 0 && extraBackground != null) {
			int offset = getPaddingTop() * -1 / 2;

			if(getFirstVisiblePosition() == 0)
			{
				offset = Math.max(offset, getChildAt(0).getTop());
			}

	        extraBackground.setBounds(0, offset, getWidth(), getHeight());
	        extraBackground.draw(canvas);
		}

		super.onDraw(canvas);
	}

	public void setGridBackground(Drawable background) {
	    extraBackground = background;
	}
	
	// Make sure we don't drag the content the wrong way under the parallax view.
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// Before Honeycomb the grid behaves normally. Later, a release always resets the header. A
		// touch above the first child's top is not passed on and returns false, and with no
		// children nothing is handled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ret = super.onTouchEvent(ev);
		} else {
			if(ev.getAction() == MotionEvent.ACTION_UP && listener != null) {
				listener.resetHeader();
			}
			
			if(getChildCount() > 0) {
				View child = getChildAt(0);
				if(child.getY() <= ev.getY()) {
					ret = super.onTouchEvent(ev);
				}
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
	        // the grid's own over-scroll runs only when the listener returns false.
	        ret = listener.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
	        scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) ||
	        isCollapseAnimation ? true : super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
	        scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	    }
	    return ret;
	}

	public void setListener(OnScrollChangedListener listener) {
		this.listener = listener;
	}
}
