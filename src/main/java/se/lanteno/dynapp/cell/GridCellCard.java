package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;

/**
 * Card that will be used by grid cell.
 */
public class GridCellCard extends FrameLayout {
		
	/**
	 * @param context for view usage
	 */
	public GridCellCard(Context context) {
		super(context);
		init();
	}

	/**
	 * @param context for view usage
	 * @param attrs for view usage
	 */
	public GridCellCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * @param context for view usage
	 * @param attrs the attributes of the XML tag that is inflating the view
	 * @param defStyle the resource identifier of a style to apply to this view
	 */
	public GridCellCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflation must run before theme() because theme() looks up the child views.
	 */
	private void init() {		
		LayoutInflater.from(getContext()).inflate(R.layout.gridcellcard_layout, this, true);
		// theme() is private and cannot be overridden, unlike in the other cells.
		theme();
	}
	
	/**
	 * Style this view instance
	 */
	private void theme() {
		
		// Theme text fields
		Theme theme = ThemeBuilder.getInstance(getContext());
		ThemeHelper themeHelper = new ThemeHelper(getContext(), theme, this);
		themeHelper.themeTextView(R.id.title, "gridCardTitle");
		themeHelper.themeTextView(R.id.subtitle, "gridCardSubtitle");
	}
}
