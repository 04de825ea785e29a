/*
 * Single-column business-card page that inflates its own layout and themes the card background
 * plus eight text fields from the shared theme, once per construction. Text styling goes through
 * ThemeHelper rather than per-view calls. Unlike PageBusinessCard, it colours no divider lines.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;

public class PageBusinessCardOneColumn extends FrameLayout {

	public PageBusinessCardOneColumn(Context context) {
		super(context);
		
		init(context);
	}

	public PageBusinessCardOneColumn(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public PageBusinessCardOneColumn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}


	private void init(Context context) {
		// With attachToRoot true, inflate returns this layout itself, so the helper below searches
		// this view's whole tree.
		View view = LayoutInflater.from(context).inflate(R.layout.page_business_card_one_col_layout, this, true);

		theme(context, view);
	}
	
	private void theme(Context context, View view) {
		Theme theme = ThemeBuilder.getInstance(context);
		ThemeHelper themeHelper = new ThemeHelper(context, theme, view);

		// The background is set directly on the theme because the helper calls used here only
		// style text.
		theme.setBackgroundColor(context, findViewById(R.id.actionView), "businessCardBackground");

		themeHelper.themeTextView(R.id.title,         "businessCardTitle");
		themeHelper.themeTextView(R.id.name,          "businessCardName");
		themeHelper.themeTextView(R.id.streetAddress, "businessCardInfo");
		themeHelper.themeTextView(R.id.address,       "businessCardInfo");
		themeHelper.themeTextView(R.id.phone,         "businessCardInfo");
		themeHelper.themeTextView(R.id.mobile,        "businessCardInfo");
		themeHelper.themeTextView(R.id.email,         "businessCardWebInfo");
		themeHelper.themeTextView(R.id.web,           "businessCardWebInfo");
	}
}
