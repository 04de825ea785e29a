package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeHelper;

/**
 * The center cell used in grids.
 */
public class GridCellCenter extends CenterCell {

	/**
	 * @param context for view usage
	 */
	public GridCellCenter(Context context) {
		super(context);
	}

	/**
	 * @param context for view usage
	 * @param attrs for view usage
	 */
	public GridCellCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * @param context for view usage
	 * @param attrs the attributes of the XML tag that is inflating the view
	 * @param defStyle the resource identifier of a style to apply to this view
	 */
	public GridCellCenter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void theme(Theme theme) {		
		// This replaces the parent's styling entirely, because super.theme is not called. The keys
		// are grid-specific.
		ThemeHelper themeHelper = new ThemeHelper(getContext(), theme, this);
		themeHelper.themeTextView(R.id.title, "centerGridTitle");
		themeHelper.themeTextView(R.id.subtitle, "centerGridSubtitle");
	}

}
