package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;

public class CellThreeRowsWithImage extends RelativeLayout {
	
	/**
	 * @param context for view usage
	 */
	public CellThreeRowsWithImage(Context context) {
		super(context);
		init();
	}

	/**
	 * @param context for view usage
	 * @param attrs for view usage
	 */
	public CellThreeRowsWithImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * @param context for view usage
	 * @param attrs the attributes of the XML tag that is inflating the view
	 * @param defStyle the resource identifier of a style to apply to this view
	 */
	public CellThreeRowsWithImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	/**
	 * Init. Remember to call this method at the end of each constructor.
	 */
	private void init() {			
		// The layout is fixed here, unlike BaseCell, so this class cannot be given a different
		// layout by subclassing.
		LayoutInflater.from(getContext()).inflate(R.layout.cellthree_rows_with_image_layout, this, true);
		theme(ThemeBuilder.getInstance(getContext()));
	}
	
	/**
	 * Runs from the constructor, so an override must not rely on subclass fields.
	 */
	protected void theme(Theme theme) {	
		ThemeHelper themeHelper = new ThemeHelper(getContext(), theme, this);
		
		// Title
		themeHelper.themeTextView(R.id.title, "threeRowsTitle");
		
		// Details
		themeHelper.themeTextView(R.id.detail1, "threeRowsSubtitle");
		// All three detail rows share one style key, so they cannot be styled one by one.
		themeHelper.themeTextView(R.id.detail2, "threeRowsSubtitle");
		themeHelper.themeTextView(R.id.detail3, "threeRowsSubtitle");
	}
}
