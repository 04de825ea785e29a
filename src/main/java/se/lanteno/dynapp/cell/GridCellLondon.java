/*
 * Inflates a grid cell layout with a top label, title and subtitle, then styles those three text
 * views from the shared theme through ThemeHelper. All three constructors reach init, so theming
 * happens once, at construction.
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

public class GridCellLondon extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = GridCellLondon.class.getSimpleName();

	public GridCellLondon(Context context) {
		super(context);
		init();
	}

	public GridCellLondon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GridCellLondon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.gridcelllondon_layout, this, true);
		theme(ThemeBuilder.getInstance(getContext()));
	}

	private void theme(Theme theme) {
		// The helper resolves ids inside this view. The top label and subtitle share the
		// gridCellSubtitle key, so one theme entry styles both.
		ThemeHelper th = new ThemeHelper(getContext(), theme, this);
		th.themeTextView(R.id.topLabel, "gridCellSubtitle");
		th.themeTextView(R.id.title, "gridCellTitle");
		th.themeTextView(R.id.subtitle, "gridCellSubtitle");
	}
}
