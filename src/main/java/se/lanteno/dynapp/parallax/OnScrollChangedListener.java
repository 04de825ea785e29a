package se.lanteno.dynapp.parallax;

/**
 * Receives the scroll, over-scroll and touch-up events of a parallax list, grid, scroll or tab
 * view.
 */
public interface OnScrollChangedListener {

	/**
	 * l and t are the new horizontal and vertical scroll positions; oldl and oldt are the previous
	 * ones.
	 */
	void onScrollChanged(int l, int t, int oldl, int oldt);

	/**
	 * Returns true when the over-scroll was consumed, so the scrolling view stays still.
	 */
	boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent);

	/**
	 * Called when the touch is released.
	 */
	void resetHeader();
}
