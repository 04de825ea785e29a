/*
 * Frame layout whose first child is a header and second a scrolling content view; it shifts the
 * header at a fraction of the content's scroll and can stretch the header when the content is
 * pulled past its top. With parallax on, the content fills the layout and gets top padding equal
 * to the header height, so its rows start under the header and scroll over it; otherwise the
 * content is placed below the header. setListView makes this layout the content's listener, and
 * the content then calls onScrollChanged, overScrollBy and resetHeader. The unstretched header
 * height kept in headerHeight is the base for stretching and resetting.
 */
package se.lanteno.dynapp.parallax;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class ParallaxLayout extends FrameLayout implements OnScrollChangedListener {
	
	private ViewGroup listView;
	/**
	 * Base header height. onMeasure copies it only while not over-scrolling, so a stretched header
	 * never becomes the new base.
	 */
	private int headerHeight;
	/**
	 * Set once a drag has changed the header height; after that onMeasure stops updating
	 * headerHeight.
	 */
	private boolean overScrolling;
	
	private boolean parallaxEnabled;
	private boolean zoomEnabled;
	
	private static final String TAG = ParallaxLayout.class.getSimpleName();
	
	public ParallaxLayout(Context context) {
		super(context);
	}

	public ParallaxLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (getChildCount() != 2) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {

			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			measureChild(getHeaderView(), widthMeasureSpec, heightMeasureSpec);

			int headerHeight = getHeaderView().getMeasuredHeight();

			// Padding is reapplied whenever it differs from the header's measured height,
			// including while the header is stretched, so the rows follow the growing header. With
			// clip-to-padding off, rows draw inside the padding under the header. requestLayout
			// asks for another pass that uses the new padding.
			if(parallaxEnabled() && listView != null && listView.getPaddingTop() != headerHeight) {

				if(!overScrolling)
				{
					this.headerHeight = headerHeight;
					listView.invalidate();
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
						listView.setOverScrollMode(OVER_SCROLL_NEVER);
					listView.setClipToPadding(false);
				}
				
				listView.setPadding(0, headerHeight, 0, 0);
				requestLayout();
			}
			
			if(parallaxEnabled()) {
				measureChild(getContentView(), widthMeasureSpec, heightMeasureSpec);
			} else {
				// Without parallax, the header's measured height is passed as height already used,
				// so the content gets only the space below it.
				measureChildWithMargins(getContentView(), widthMeasureSpec, 0, heightMeasureSpec, getHeaderView().getMeasuredHeight());
			}

			setMeasuredDimension(width, height);
		}
	}	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		if (getChildCount() != 2) {
			super.onLayout(changed, left, top, right, bottom);
		} else {
			View headerView = getHeaderView();
			View contentView = getContentView();
			
			layoutView(headerView, 0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
			
			if (parallaxEnabled()) {
				layoutView(contentView, 0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());

			} else {
				layoutView(contentView, 0, headerView.getMeasuredHeight(), contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
			}
		}
	}
	
	private void layoutView(View view, int left, int top, int width, int height) {
		MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		left += lp.leftMargin;
		top += lp.topMargin;
		view.layout(left, top, left + width, top + height);
	}
	
	public int getOffset() {
		int ret = 0;
		
		if(listView != null) {
			if(listView instanceof AbsListView) {
				if(listView.getChildCount() == 0) {
					return 0;
				}
				AbsListView aList = (AbsListView)listView;

				int firstVisiblePosition = aList.getFirstVisiblePosition();
				View firstView = aList.getChildAt(0);
				
				// Earlier rows are counted at the first visible row's height. Example: header 200,
				// rows 100 high, position 3, first row top -40 gives (-40 - 300 - 200) / 2 = -270.
				// Unscrolled with padding 200, it gives (200 - 0 - 200) / 2 = 0.
				int rowsHeight = firstVisiblePosition * firstView.getHeight();
				
				ret = (firstView.getTop() - rowsHeight - getHeaderView().getHeight()) / 2;
				
			} else if(listView instanceof ParallaxScrollView) {
				ParallaxScrollView sList = (ParallaxScrollView)listView;
				
				if(sList.getChildCount() > 0) {
					View firstView = sList.getChildAt(0);
					ret = (firstView.getTop() - sList.getScrollY() - getHeaderView().getHeight()) / 2;
				}
			} else if(listView instanceof ParallaxTabView) {
				int translation = (int)listView.getTranslationY();
				ret = translation / 2;
			}
		}
		
		return ret;
	}
	
	public void setListView(ViewGroup listView) {
		
		// Only the four parallax view types are accepted and get this layout as their listener.
		// Any other type clears listView, which turns parallaxEnabled() off.
		if(listView instanceof ParallaxListView) {
			this.listView = listView;
			((ParallaxListView)listView).setListener(this);
		} else if(listView instanceof ParallaxGridView) {
			this.listView = listView;
			((ParallaxGridView)listView).setListener(this);
		} else if(listView instanceof ParallaxScrollView) {
			this.listView = listView;
			this.listView.setClipToPadding(false);
			
			if(this.listView.getScrollY() == 0) {
				getHeaderView().setTranslationY(0);
			}
			
			((ParallaxScrollView)listView).setListener(this);
		} else if(listView instanceof ParallaxTabView) {
			this.listView = listView;
			((ParallaxTabView)listView).setListener(this);
		} else {
			this.listView = null;
		}

	}
	
	private View getContentView() {
		return getChildAt(1);
	}

	private View getHeaderView() {
		return getChildAt(0);
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The header moves by half of getOffset(), which is roughly a quarter of the content's
		// scroll: the -270 from the example becomes a translation of -135.
		if(parallaxEnabled && listView.getChildCount() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int offset = getOffset();
			
			getHeaderView().setTranslationY(offset / 2);
		}
	}

	@Override
	public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		if(!getZoomEnabled()) {
			// Let super.overScrollBy() handle scroll when zooming is disabled
			return false;
		}
		
		View headerView = getHeaderView();

		if(headerView == null || headerView.getHeight() == 0) {
			overScrolling = false;
			return false;
		}

		// Stretching is capped at twice the base height; a header already taller than that, or an
		// over-scroll that is not from touch, leaves the header alone.
		int limit = headerHeight * 2;

		boolean isParallax = (headerView.getHeight() <= limit);
		
		if(isParallax && isTouchEvent) {

			if(deltaY < 0) { // Swipe down

				// Example with base 200: deltaY -40 grows a 200 header to 220, and because the
				// method then returns false, the list's own over-scroll also runs. Integer
				// division means deltaY -1 grows nothing.
				if(headerView.getHeight() - (deltaY / 2) >= headerHeight) {
					// Grow the header view by half the drag distance
					ViewGroup.LayoutParams lp = headerView.getLayoutParams();
					// Should probably use interpolator to limit the drag speed. Probably something that decelerates, reasonably steep.
					// Sanity check on how much we move the header view.
					lp.height = (headerView.getHeight() - (deltaY / 2)) < limit ? headerView.getHeight() - (deltaY / 2) : limit;
					headerView.requestLayout();
					
					overScrolling = true;
				}
			} else {  // Scroll up (revert effect)
				// Example with base 200: deltaY 30 shrinks a 260 header to 230 and returns true,
				// so the scroll is consumed. A result below 200 is clamped to 200.
				if(headerView.getHeight() > headerHeight) {
					// Should probably use interpolator to limit the drag speed. Probably something that decelerates, reasonably steep.
					// Sanity check on how much we move the header view.
					headerView.getLayoutParams().height  = (headerView.getHeight() - deltaY) > headerHeight ? headerView.getHeight() - deltaY : headerHeight;
					headerView.requestLayout();
					
					overScrolling = true;

					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void resetHeader() {
		// Called when the content sees a touch released. The check headerHeight - 1 < height means
		// the header is at least its base height; ResetAnimation is given that base height and
		// runs for 300 ms.
		if(getZoomEnabled() && parallaxEnabled()) {
			View headerView = getHeaderView();

			if(getChildCount() == 2 && headerHeight - 1 < headerView.getHeight()) {

				// Reset both header and list position
				Animation a = new ResetAnimation(headerView, this.headerHeight);
				a.setDuration(300);
				headerView.startAnimation(a); 
				

				final int h = headerView.getHeight();
				Animation al = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						int top = (int)(headerHeight - h * (1.0f - interpolatedTime));
						listView.setPadding(0, top, 0, 0);
						listView.requestLayout();
					}
					
				};
				al.setDuration(300);
				getContentView().startAnimation(a); 
				
			}
		}		
	}

	private boolean parallaxEnabled() {
		// Translation needs Honeycomb, and parallax also needs a registered content view.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && parallaxEnabled && listView != null;
	}
	
	public void setParallaxEnabled(boolean enabled) {
		parallaxEnabled = enabled;
		// Measuring and layout branch on this flag, so a new pass is requested.
		requestLayout();
	}
	
	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
		requestLayout();
	}
	
	private boolean getZoomEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && zoomEnabled;
	}
}
