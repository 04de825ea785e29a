/*
 * Daily weather forecast row that shows the high, low, day name and description, filled from
 * forecast content through WeatherUtil. Construction runs init, which calls the overridable
 * getLayout, findViews and theme in that order, so subclasses can swap the layout and add views
 * and styling. The day-name formatter and theme are created once per cell and reused on every
 * bind. setTempUnits changes the unit used by later binds.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.Localization;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.WeatherUtil;

/**
 * Weather daily forecast cell.
 */
public class WeatherForecastCell extends RelativeLayout implements WeatherCell, BindableView {

	private static final String TAG = WeatherForecastCell.class.getSimpleName();
	private TextView highView;
	private TextView lowView;
	private TextView dateView;
	private TextView descriptionView;
	/**
	 * Default unit until setTempUnits is called. It is passed unchanged to WeatherUtil.populate.
	 */
	private String tempUnits = "celsius";
	private Theme theme;
	private SimpleDateFormat outFormat;

	public WeatherForecastCell(Context context) {
		super(context);
		init(context);
	}

	public WeatherForecastCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WeatherForecastCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Order matters here. Views must be found after inflation and before theme styles them, and
	 * the theme field is stored so that bind can reuse it later.
	 */
	protected void init(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);

		findViews();
		
		theme = ThemeBuilder.getInstance(context);
		
		Locale loc = Localization.instance().getLocale();
		// The pattern EEEE gives the full weekday name in the app's locale, for example Monday in
		// English.
		outFormat = new SimpleDateFormat("EEEE", loc);
		
		theme(theme);
	}

	protected void findViews() {
		highView = (TextView) findViewById(R.id.high);
		lowView = (TextView) findViewById(R.id.low);
		dateView = (TextView) findViewById(R.id.date);
		descriptionView = (TextView) findViewById(R.id.description);
	}

	protected void theme(Theme theme) {
		theme.setFont(highView, "tableDetail");
		highView.setTextColor(theme.getColor("tableText"));
		theme.setFont(lowView, "tableDetail");
		lowView.setTextColor(theme.getColor("tableText"));
		theme.setFont(dateView, "tableText");
		dateView.setTextColor(theme.getColor("tableDetail"));
		theme.setFont(descriptionView, "tableDetail");
		descriptionView.setTextColor(theme.getColor("tableText"));
	}
	
	protected int getLayout() {
		return R.layout.cellweatherforecast_layout;
	}
	
	@Override
	public void setTempUnits(String tempUnits) {
		this.tempUnits = tempUnits;
	}

	@Override
	public void bind(ContentBinder binder, List<Binding> bindings, Content forecast) {
		// Any exception while populating is logged together with the forecast and then swallowed.
		// A bad forecast therefore leaves the row partly or wholly unfilled instead of propagating
		// the error.
		try {
			WeatherUtil.populate(getContext(), theme, this, forecast, tempUnits, outFormat);
		} catch (Exception ex) {
			Log.e(TAG, "Could not bind forecast" + forecast, ex);
		}
	}
}
