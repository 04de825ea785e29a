/*
 * A RadioButton that also holds a separate icon drawable. This class only stores and returns the
 * icon and does not draw it itself.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

public class SegmentedRadioButton extends RadioButton {

	private Drawable icon;

	public SegmentedRadioButton(Context context) {
		super(context);
	}

	public SegmentedRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SegmentedRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setIconDrawable(Drawable icon) {
		// CENTER makes a bitmap draw centered at its own size instead of stretching to fill its
		// bounds. Other drawable types are stored unchanged.
		if(icon instanceof BitmapDrawable) {
			((BitmapDrawable)icon).setGravity(Gravity.CENTER);
		}
		
		this.icon = icon;
	}
	
	public Drawable getIcon() {
		return icon;
	}
}
