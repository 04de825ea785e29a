/*
 * Inflates an image page layout and applies theme colours and fonts to its title, caption and
 * toolbar, once at construction. The theme is fetched in init and kept in a field for theme(), so
 * init must set it before calling theme().
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;

public class PageImage extends FrameLayout {

	private Theme theme;

	public PageImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PageImage(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.page_image_layout, this, true);
		theme = ThemeBuilder.getInstance(context);
		theme();
	}
	
	private void theme() {
		// The title gets a background colour here and its font and text colour below. Both title
		// and caption must exist as TextViews, or the cast or the calls throw.
		theme.setBackgroundColor(getContext(), findViewById(R.id.title), 	   "pageTitleBackground");

		TextView title = (TextView) findViewById(R.id.title);
		theme.setFont(title, 			"pageTitle");
		title.setTextColor(theme.getColor("pageTitle"));

		TextView caption = (TextView) findViewById(R.id.caption);
		theme.setFont(caption,  		"pageCaption");
		caption.setTextColor(theme.getColor("pageCaption"));

		theme.setBackgroundColor(getContext(), findViewById(R.id.toolbar),     "pageToolbarBackground");
	}
}
