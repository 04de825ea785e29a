package se.lanteno.dynapp.cell.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card animations.
 */
public final class AnimationFactory {

	/**
	 * The way the card turns: LEFT_RIGHT turns its left edge towards the viewer.
	 */
	public enum FlipDirection {
		LEFT_RIGHT
	}

	/**
	 * Total turn time in milliseconds. Each half gets 250 ms.
	 */
	private static final long FLIP_DURATION = 500;

	private AnimationFactory() {
	}

	/**
	 * Turns the animator's shown child away over its vertical axis and the next child (the other
	 * side of a two-sided card) in, like flipping a card.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
		// At 90 degrees the card is edge-on and shows nothing, so the two children swap there
		// without a visible jump.
		float edge = 90;

		// The outgoing side turns from flat to edge-on and speeds up towards the edge.
		Animation out = new FlipAnimation(0, edge);
		out.setDuration(FLIP_DURATION / 2);
		out.setInterpolator(new AccelerateInterpolator());

		// The incoming side starts edge-on from the opposite angle (-90) and slows down to flat.
		// This makes the two halves read as one continuous turn.
		Animation in = new FlipAnimation(-edge, 0);
		in.setDuration(FLIP_DURATION / 2);
		// Waits for the outgoing half to finish, so the two halves never show at the same time.
		in.setStartOffset(FLIP_DURATION / 2);
		in.setInterpolator(new DecelerateInterpolator());

		// Both animations must be set before showNext, which is what plays them.
		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		// showNext wraps around, so the last child flips back to the first.
		viewAnimator.showNext();
	}

	/**
	 * Rotates a view about its vertical centre line, in degrees.
	 */
	private static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final Camera camera = new Camera();
		private float centerX;
		private float centerY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The size of the animated view, known only here and not at construction. It is the
			// pivot for the rotation.
			centerX = width / 2f;
			centerY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear between the two angles. For example, 0 to 90 at interpolatedTime 0.5 gives 45
			// degrees. The easing comes from the interpolator.
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			// save/restore undoes this frame's rotateY, so rotations do not pile up across frames
			// on the shared Camera.
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			// Moving the centre to the origin before the rotation and back after it turns the view
			// about its own centre instead of its top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
