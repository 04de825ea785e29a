/*
 * Inflates a popup cell and styles its background, title and subtitle from the shared theme, once
 * at construction. Each view is looked up by id and skipped if the layout lacks it, so the same
 * theming works with layouts that omit any of them.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;

public class PopupDefault extends RelativeLayout {

	public PopupDefault(Context context) {
		super(context);
		
		init(context);
	}

	public PopupDefault(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public PopupDefault(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.popup_cell, this, true);
		
		theme(ThemeBuilder.getInstance(context));
	}

	private void theme(Theme theme) {
		View background = findViewById(R.id.background);
		if (background != null) {
			theme.setBackgroundColor(getContext(), background, "popup");
		}
		
		TextView title = (TextView) findViewById(R.id.title);
		if (title != null) {
			// For each text view, the colour and the font come from the same key: popupTitle or
			// popupSubtitle.
			title.setTextColor(theme.getColor("popupTitle"));
			theme.setFont(title, "popupTitle");
		}
		
		TextView subtitle = (TextView) findViewById(R.id.subtitle);
		if (subtitle != null) {
			subtitle.setTextColor(theme.getColor("popupSubtitle"));
			theme.setFont(subtitle, "popupSubtitle");
		}
	}
}
