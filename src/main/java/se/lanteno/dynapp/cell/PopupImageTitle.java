/*
 * Vertical popup cell that inflates its layout, sets vertical orientation, then colours the
 * background and title from the shared theme. It uses the same popup keys as PopupDefault.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;

public class PopupImageTitle extends LinearLayout {

	public PopupImageTitle(Context context) {
		super(context);
		
		init(context);
	}

	public PopupImageTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public PopupImageTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.popup_cell_image_title, this, true);
		
		setOrientation(LinearLayout.VERTICAL);
		
		theme(ThemeBuilder.getInstance(context));
	}

	private void theme(Theme theme) {
		// Each lookup may return null if the layout lacks that id. That styling step is then
		// skipped.
		View background = findViewById(R.id.background);
		if (background != null) {
			theme.setBackgroundColor(getContext(), background, "popup");
		}
		
		TextView title = (TextView) findViewById(R.id.title);
		if (title != null) {
			title.setTextColor(theme.getColor("popupTitle"));
			theme.setFont(title, "popupTitle");
		}
	}
}
