package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.NoValueException;
import se.lanteno.dynapp.util.WeatherUtil;

/**
 * Short weather forecasts view.
 */
public class WeatherForecastsView extends LinearLayout {

    private static final String TAG = WeatherForecastsView.class.getSimpleName();

    /**
     * Construct a new view.
     * @param context The context the view is running in.
     */
    public WeatherForecastsView(Context context) {
        super(context);
    }

    /**
     * Construct a new view.
     * @param context The context the view is running in.
     * @param attrs attributes.
     */
    public WeatherForecastsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    /**
     * Construct a new view.
     * @param context The context the view is running in.
     * @param attrs attributes.
     * @param defStyle style.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WeatherForecastsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Update view contents with a set of weather information.
     * @param weather The weather.
     * @throws NoValueException If any of the content reading fails.
     */
    public void setWeather(Content weather) throws NoValueException {
        // Clears earlier rows first, so repeated calls do not pile up forecasts.
        removeAllViews();
        populateForecasts(weather);
    }

    private void populateForecasts(Content weather) throws NoValueException {
        // Throws NoValueException when there is no "forecast" list; the old rows are already gone
        // by then.
        ContentList forecasts = weather.getObjects("forecast");
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        Theme theme = ThemeBuilder.getInstance(getContext());
        // Shows at most four forecasts, for example two when only two exist.
        for (int i = 0; i < Math.min(forecasts.size(), 4); i++) {
            View view = inflater.inflate(R.layout.weatherforcast, this, false);
            String cName = (i % 2) == 0 ? "weatherBackground" : "weatherBackgroundAlt";
            theme.setBackgroundColor(getContext(), view, cName);

            // A forecast that fails to populate, including one with missing "tempUnits", is logged
            // and left out while the loop goes on; the background colours still follow the index.
            try {
                Content forecast = forecasts.get(i);
                WeatherUtil.populate(getContext(), theme, view, forecast,
                        weather.getString("tempUnits"));
                themeForecastView(view, theme);
                addView(view);

            } catch (Exception e) {
                Log.e(TAG, "Could not populate forecast", e);
            }
        }
    }

    private void themeForecastView(View view, Theme theme) {
        TextView day = (TextView) view.findViewById(R.id.date);
        TextView high = (TextView) view.findViewById(R.id.high);
        TextView low = (TextView) view.findViewById(R.id.low);

        if (theme.hasFont("tableText")) {
            theme.setFont(day, "tableText");
        }
        if (theme.hasFont("tableDetail")) {
            theme.setFont(high, "tableDetail");
            theme.setFont(low, "tableDetail");
        }
        if (theme.hasColor("tableText")) {
            day.setTextColor(theme.getColor("tableText"));
            high.setTextColor(theme.getColor("tableText"));
            low.setTextColor(theme.getColor("tableText"));
        }
    }
}
