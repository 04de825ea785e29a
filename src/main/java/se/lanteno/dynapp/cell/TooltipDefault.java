/*
 * Inflates a tooltip layout and themes it once at construction. The whole view gets the tooltip
 * background, and ThemeHelper styles the message text and the icon image.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;

public class TooltipDefault extends RelativeLayout {

	public TooltipDefault(Context context) {
		super(context);
		init();
	}

	public TooltipDefault(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TooltipDefault(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.tooltip_layout, this, true);
		theme();
	}

	private void theme() {
		Theme theme = ThemeBuilder.getInstance(getContext());
		theme.setBackgroundColor(getContext(), this, "tooltipBackground");
		
		// The helper searches within this view, so both ids must belong to the inflated tooltip
		// layout.
		ThemeHelper themeHelper = new ThemeHelper(getContext(), theme, this);
		themeHelper.themeTextView(R.id.tooltipMessage, "tooltipText");
		themeHelper.themeImage(R.id.tooltipIcon, "tooltipIcon");
	}
}
