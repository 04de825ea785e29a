/*
 * Builds a grid cell by inflating an image-and-title layout into itself, then styles the title
 * from the shared theme. Every constructor funnels into init, so inflation, title lookup and
 * theming are done before any configuration call. setConfiguration then sets the title's
 * horizontal alignment from JSON.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.Configurable;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;

/**
 * Grid cell with an image and a title.
 */
public class GridCellImageTitle extends RelativeLayout implements Configurable {

	/**
	 * Found once in init. It is null if the layout has no view with id title, and theme then skips
	 * styling.
	 */
	private TextView title;
	
	public GridCellImageTitle(Context context) {
		super(context);
		init(context);
	}

	public GridCellImageTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GridCellImageTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.gridcellimagetitle_layout, this, true);
		title = (TextView) findViewById(R.id.title);

		theme(ThemeBuilder.getInstance(context));
	}

	private void theme(Theme theme) {
		if(title != null) {
			// Grid text
			theme.setFont(title, "gridText");
			// Colour and background are applied only when the theme defines them; otherwise the
			// layout's own values remain.
			if (theme.hasColor("gridText")) {
				title.setTextColor(theme.getColor("gridText"));				
			}
			if (theme.hasColor("gridTextBackground")) {
				UI.setBackground(title, theme.getBackground(getContext(), "gridTextBackground"));
			}
		}
	}
	
	@Override
	public void setConfiguration(JSONObject configuration) {
		if (configuration != null) {
			// A missing key falls back to 0. For example, 1 centres the title, 2 right-aligns it,
			// and 0 or any other value such as 5 left-aligns it.
			switch (configuration.optInt("textAlignment", 0)) {
				case 1:	title.setGravity(Gravity.CENTER);	break;
				case 2:	title.setGravity(Gravity.RIGHT);	break;
				case 0:
				default: title.setGravity(Gravity.LEFT);	break;
			}
		}
	}

}
