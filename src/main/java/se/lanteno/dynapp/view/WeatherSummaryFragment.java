/*
 * Shows a weather summary screen inside the base fragment's layout, with a current-conditions view
 * and a forecasts view. onCreateView inflates the layout, finds both child views, themes the
 * background and then calls loadContent. That order matters because loadContent writes into the
 * two views found there. A group change reloads the same content, and the nested Creator builds
 * the fragment from an Action through the base class's prepareFragment.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.NoValueException;
import se.lanteno.dynapp.content.ValueException;

public class WeatherSummaryFragment extends DynappBaseFragment {

	private static final String TAG = WeatherSummaryFragment.class.getSimpleName();
	private WeatherForecastsView forecastsView;
	private WeatherCurrentConditionsView currentConditionsView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View containerView = super.onCreateView(inflater, container, savedInstanceState);
		// Because attachToRoot is true, inflate returns the R.id.content container itself rather
		// than the inflated root, so the later lookups and the background color act on that
		// container.
		FrameLayout view = (FrameLayout) inflater.inflate(R.layout.weathersummary,(ViewGroup)containerView.findViewById(R.id.content), true);
		forecastsView = (WeatherForecastsView)view.findViewById(R.id.forecasts);
		currentConditionsView = (WeatherCurrentConditionsView)view.findViewById(R.id.currentConditions);
		ThemeBuilder.getInstance(getActivity()).setBackgroundColor(getActivity(), view, "weatherBackground");
		// Runs only after both child views are assigned; earlier it would dereference null fields.
		loadContent();
		
		// Returns the base container with header and footer added, not the weather layout.
		return addHeaderAndFooter(containerView);
	}

	private JSONObject getWeatherContent() {
		DataProvider provider = new DataProvider(getActivity());
		JSONObject json = null;
		if(getConfiguration() != null)
		{
			try
			{
				json = new JSONObject(provider.getString(getConfiguration().getString("content")));
			}
			catch(Exception e)
			{
				Log.e(TAG, "Could not load content from configuration " + getConfiguration().optString("content"), e);
			}
		}
		else
		{
			try
			{
				json = new JSONObject(provider.getString(getParameter()));
			}
			catch(Exception e)
			{
				Log.e(TAG, "Could not load content" + getParameter(), e);
			}
		}
		return json;
	}
	
	/**
	 * Does nothing when getContentObject yields null. Each view is filled in its own try block, so
	 * a current-conditions failure is logged and the forecasts are still set.
	 */
	public void loadContent() {
		Content content = getContentObject();
		if(content != null)
		{
			try
			{
				currentConditionsView.setWeather(content);
			}
			catch(ValueException e)
			{
				Log.e(TAG, "Could not set current weather conditions", e);
			}
			try
			{
				forecastsView.setWeather(content);
			}
			catch(NoValueException e)
			{
				Log.e(TAG, "Could not set weather forecasts", e);
			}
		}
	}
	
	@Override
	public void onGroupChanged(String group) {
		super.onGroupChanged(group);
		loadContent();
	}

	public static class Creator implements ViewCreator
	{
    	@Override
    	public ViewAffinity defaultAffinity() { return ViewAffinity.DETAIL; }

		@Override
		public WeatherSummaryFragment create(Action action) {
			return DynappBaseFragment.prepareFragment(new WeatherSummaryFragment(), action);
		}
	}
}
