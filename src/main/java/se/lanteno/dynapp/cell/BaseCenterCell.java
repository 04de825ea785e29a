package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;

/**
 * Base for {@link android.widget.Button} like cells with center strings.
 */
abstract class BaseCenterCell extends RelativeLayout {

	/**
	 * @param context for view usage
	 */
	public BaseCenterCell(Context context) {
		super(context);
		init();
	}

	/**
	 * @param context for view usage
	 * @param attrs for view usage
	 */
	public BaseCenterCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
		
	/**
	 * @param context for view usage
	 * @param attrs the attributes of the XML tag that is inflating the view
	 * @param defStyle the resource identifier of a style to apply to this view
	 */
	public BaseCenterCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Note! Call this method at the end of each constructor
	 */
	private void init() {				
		// getLayout() is called from the constructor, so a subclass can only return a constant and
		// cannot rely on its own fields.
		LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
		theme(ThemeBuilder.getInstance(getContext()));
	}
	
	protected void theme(Theme theme) {
		
		// Title and subtitle are styled through ThemeHelper with the center theme keys.
		ThemeHelper themeHelper = new ThemeHelper(getContext(), theme, this);
		
		// Title
		themeHelper.themeTextView(R.id.title, "centerTitle");
		
		// Subtitle
		themeHelper.themeTextView(R.id.subtitle, "centerSubtitle");
	}
	
	abstract protected int getLayout();
}
