package se.lanteno.dynapp.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;

/**
 * A horizontal row of radio buttons drawn as one segmented control: the first segment has
 * rounded left corners, the last rounded right corners, the ones between are square. The checked
 * segment is filled with the toolbar text colour, the others are outlined in it.
 */
public class SegmentedRadioGroup extends RadioGroup {

	/**
	 * In dp, converted to pixels per device.
	 */
	private static final int CORNER_RADIUS = 5;
	private static final int STROKE_WIDTH = 1;

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	/**
	 * Styles every segment by its position; call it after all buttons are added.
	 */
	public void updateBackground() {
		Theme theme = ThemeBuilder.getInstance(getContext());
		int color = theme.getColor(Theme.TOOLBAR_TEXT, Color.WHITE);
		int checkedTextColor = theme.getColor(Theme.TOOLBAR_BACKGROUND, Color.BLACK);
		float r = UI.dpToPx(getContext(), CORNER_RADIUS);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// A group with one button has both sides rounded.
			float left = i == 0 ? r : 0;
			float right = i == count - 1 ? r : 0;
			// The radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
			// corners.
			float[] radii = {left, left, right, right, right, right, left, left};

			StateListDrawable background = new StateListDrawable();
			// The checked state must come first, because StateListDrawable uses the first state
			// that matches and WILD_CARD matches everything.
			background.addState(new int[]{android.R.attr.state_checked}, segment(radii, color, color));
			background.addState(StateSet.WILD_CARD, segment(radii, Color.TRANSPARENT, color));

			// The icon is layered over the background so it is drawn on top of the fill.
			Drawable icon = child instanceof SegmentedRadioButton ? ((SegmentedRadioButton) child).getIcon() : null;
			UI.setBackground(child, icon == null ? background : new LayerDrawable(new Drawable[]{background, icon}));

			// The checked text uses the toolbar background colour so it stays readable on the
			// filled segment.
			if (child instanceof RadioButton) {
				((RadioButton) child).setTextColor(new ColorStateList(
						new int[][]{{android.R.attr.state_checked}, StateSet.WILD_CARD},
						new int[]{checkedTextColor, color}));
			}
		}
	}

	private GradientDrawable segment(float[] radii, int fill, int stroke) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadii(radii);
		drawable.setColor(fill);
		drawable.setStroke(UI.dpToPx(getContext(), STROKE_WIDTH), stroke);
		return drawable;
	}
}
