/*
 * Changes a header view's layout height in a straight line, from its height when the animation was
 * built to a target height.
 */
package se.lanteno.dynapp.parallax;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the header's height from its height at creation back to the target height.
 */
public class ResetAnimation extends Animation {

	private final View header;
	private final int targetHeight;
	private final int startHeight;

	public ResetAnimation(View header, int targetHeight) {
		this.header = header;
		this.targetHeight = targetHeight;
		// Read in the constructor, not when the animation starts.
		this.startHeight = header.getHeight();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// With start 400, target 200 and time 0.5, the height is 400 + (200 − 400) × 0.5 = 300.
		header.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
		header.requestLayout();
	}
}
