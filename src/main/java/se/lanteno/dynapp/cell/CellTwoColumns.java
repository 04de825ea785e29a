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
 * Cell that has a left title with column(s) to right
 */
public class CellTwoColumns extends RelativeLayout {

	/**
	 * @param context for view usage
	 */
	public CellTwoColumns(Context context) {
		super(context);
		init();
	}

	/**
	 * @param context for view usage
	 * @param attrs for view usage
	 */
	public CellTwoColumns(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * @param context for view usage
	 * @param attrs the attributes of the XML tag that is inflating the view
	 * @param defStyle the resource identifier of a style to apply to this view
	 */
	public CellTwoColumns(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Note! Call this method at the end of each constructor
	 */
	private void init() {				
		// Inflation must happen before theme() because theme() looks up child views by id.
		LayoutInflater.from(getContext()).inflate(R.layout.cell_two_column_layout, this, true);
		theme(ThemeBuilder.getInstance(getContext()));
	}
	
	/**
	 * Each key styles its view only if the layout contains it.
	 */
	protected void theme(Theme theme) {
		
		ThemeHelper themeHelper = new ThemeHelper(getContext(), theme, this);
		
		// Title
		themeHelper.themeTextView(R.id.title, "tableText");
		
		// Subtitle
		themeHelper.themeTextView(R.id.subtitle, "tableDetail");
		
		// Right title
		themeHelper.themeTextView(R.id.righttitle, "rightTableText");
		
		// Right subtitle
		themeHelper.themeTextView(R.id.rightsubtitle, "rightTableDetail");
		
		// Disclosure indicator
		themeHelper.themeImage(R.id.disclosureIndicator, "disclosureIndicator");
	}
}
