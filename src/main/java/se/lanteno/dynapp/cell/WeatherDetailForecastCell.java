/*
 * Forecast cell that extends the daily forecast cell with precipitation and wind text views and
 * uses its own layout. It hooks into the base init sequence: getLayout picks the layout, findViews
 * adds the two extra lookups, and theme adds their styling after the base styling.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;

/**
 * Weather daily forecast cell with precipitation and wind.
 */
public class WeatherDetailForecastCell extends WeatherForecastCell {

	/**
	 * Both are assigned from findViews while the base constructor runs. Because these fields have
	 * no initializer, the values survive this class's own field initialization.
	 */
	private TextView precipitationView;
	private TextView windView;

	public WeatherDetailForecastCell(Context context) {
		super(context);
	}

	public WeatherDetailForecastCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeatherDetailForecastCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void findViews() {
		super.findViews();
		precipitationView = (TextView) findViewById(R.id.precipitation);
		windView = (TextView) findViewById(R.id.wind);
	}
	
	@Override
	protected void theme(Theme theme) {
		super.theme(theme);
		theme.setFont(precipitationView, "tableDetail");
		precipitationView.setTextColor(theme.getColor("tableDetail"));
		theme.setFont(windView, "tableDetail");
		windView.setTextColor(theme.getColor("tableDetail"));
	}
	
	@Override
	protected int getLayout() {
		return R.layout.celldetailweatherforecast_layout;
	}

}
