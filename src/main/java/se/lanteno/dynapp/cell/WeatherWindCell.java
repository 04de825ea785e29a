/*
 * Builds the weather and wind cell by inflating its layout into this LinearLayout and then styling
 * the text views with theme keys. Each constructor ends in init, so every cell is themed when it
 * is created. The two values, temperature and wind speed, use the title key. The condition, wind
 * description, wind unit and credits use the subtitle key.
 */
package se.lanteno.dynapp.cell;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;

/**
 * Custom compound view for weather and wind data. 
 * 
 * The only thing it does itself is inflating its layout and applying the theme.
 */
public class WeatherWindCell extends LinearLayout {

	/**
	 * Public theme keys, so other code can refer to the same style names this cell uses.
	 */
	public static final String WEATHER_WIND_TITLE = "weatherWindTitle";
	public static final String WEATHER_WIND_SUBTITLE = "weatherWindSubtitle";

	public WeatherWindCell(Context context) {
		super(context);
		init();
	}

	public WeatherWindCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The three-argument LinearLayout constructor exists only from Honeycomb on, and this
	 * annotation tells lint that the call is expected.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public WeatherWindCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// attachToRoot true makes the layout's views direct children of this cell, so theme can
		// find them by id.
		LayoutInflater.from(getContext()).inflate(R.layout.cellweather_wind_layout, this, true);
		theme(ThemeBuilder.getInstance(getContext()));
	}

	/**
	 * Protected and run from every constructor, so a subclass that overrides it changes the
	 * styling of each cell at creation.
	 */
	protected void theme(Theme theme) {
		ThemeHelper th = new ThemeHelper(getContext(), theme, this);

		th.themeTextView(R.id.temperature, WEATHER_WIND_TITLE);
		th.themeTextView(R.id.condition, WEATHER_WIND_SUBTITLE);
		th.themeTextView(R.id.windDescription, WEATHER_WIND_SUBTITLE);
		th.themeTextView(R.id.windValue, WEATHER_WIND_TITLE);
		th.themeTextView(R.id.windUnit, WEATHER_WIND_SUBTITLE);
		th.themeTextView(R.id.credits, WEATHER_WIND_SUBTITLE);
	}

}
