/*
 * Inflates a business-card page and colours it from the shared theme. The card background, two
 * divider lines, and the fonts and text colours of the title, name, address, phone, email and web
 * fields are all set. Styling runs once from init, which every constructor calls after the
 * superclass constructor.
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

public class PageBusinessCard extends FrameLayout {

	public PageBusinessCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	public PageBusinessCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public PageBusinessCard(Context context) {
		super(context);
		
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.page_business_card_layout, this, true);

		theme(context);
	}
	
	private void theme(Context context) {
		Theme theme = ThemeBuilder.getInstance(context);
		// Both divider lines share one key, as do the four address and phone fields, so a single
		// theme entry restyles each group.
		theme.setBackgroundColor(context, findViewById(R.id.actionView), "businessCardBackground");
		theme.setBackgroundColor(context, findViewById(R.id.line1), "businessCardLine");
		theme.setBackgroundColor(context, findViewById(R.id.line2), "businessCardLine");

		themeTextView(theme, R.id.title,         "businessCardTitle");
		themeTextView(theme, R.id.name,          "businessCardName");
		themeTextView(theme, R.id.streetAddress, "businessCardInfo");
		themeTextView(theme, R.id.address,       "businessCardInfo");
		themeTextView(theme, R.id.phone,         "businessCardInfo");
		themeTextView(theme, R.id.mobile,        "businessCardInfo");
		themeTextView(theme, R.id.email,         "businessCardWebInfo");
		themeTextView(theme, R.id.web,           "businessCardWebInfo");
	}

	/**
	 * Looks the view up by id within this card and sets its font and then its colour from the same
	 * key. The view must exist and be a TextView, or the cast or the calls throw.
	 */
	private void themeTextView(Theme theme, int view, String themeKey) {
		TextView textView = (TextView) findViewById(view);
		theme.setFont(textView, themeKey);					
		textView.setTextColor(theme.getColor(themeKey));
	}
}
