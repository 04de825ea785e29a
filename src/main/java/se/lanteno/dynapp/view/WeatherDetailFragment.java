/*
 * Detail screen for weather: a list of forecast rows with a current-conditions header and a source
 * footer. onCreateView inflates the list into the base fragment's content area. It builds the
 * header and footer with fixed heights, padding and the weatherBackground color, and adds them
 * before the first load. reloadContent rebuilds the adapter from the fragment's configuration and
 * content, fills the header and footer, keeps the scroll position and then jumps to a boundary
 * marker if the adapter reports one. It runs at creation and on each group change.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ValueException;

/**
 * Provide a detail view for a weather.
 */
public class WeatherDetailFragment extends DynappBaseFragment {
    private static final String TAG = WeatherDetailFragment.class.getSimpleName();
    /**
     * Heights are in dp and converted to pixels with UI.dpToPx.
     */
    private static final int HEADER_HEIGHT = 160;
    private static final int FOOTER_HEIGHT = 80;
    private WeatherCurrentConditionsView weatherHeader;
    private ListView list;
    private WeatherSourceFooterView weatherFooter;
    
    /**
     * Factory for the weather detail fragment.
     */
    public static class Creator implements ViewCreator {
        
        @Override
        public WeatherDetailFragment create(Action action) {
            WeatherDetailFragment fragment = new WeatherDetailFragment();
            return prepareFragment(fragment, action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The list layout is inflated into the R.id.content container of the base root view, and
        // the ListView with the platform list id is taken from it.
        list = (ListView) inflater.inflate(R.layout.list, (ViewGroup) root
                .findViewById(R.id.content), true).findViewById(android.R.id.list);

        weatherHeader = new WeatherCurrentConditionsView(getActivity());
        // Set before reloadContent, so the binders inside setWeather use the fragment's affinity.
        weatherHeader.setOriginAffinity(getOriginAffinity());
        weatherHeader.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, UI.dpToPx(getActivity(), HEADER_HEIGHT)));
        int pad = UI.dpToPx(getActivity(), 8);
        weatherHeader.setPadding(pad, pad, pad, pad);
        getTheme().setBackgroundColor(getActivity(), weatherHeader, "weatherBackground");
        // Header and footer are added before reloadContent calls setAdapter, the order older
        // platforms require for header views.
        list.addHeaderView(weatherHeader);
        
        weatherFooter = new WeatherSourceFooterView(getActivity());
        weatherFooter.setOriginAffinity(getOriginAffinity());
        weatherFooter.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, UI.dpToPx(getActivity(), FOOTER_HEIGHT)));
        weatherFooter.setPadding(pad, pad, pad, pad);
        getTheme().setBackgroundColor(getActivity(), weatherFooter, "weatherBackground");

        list.addFooterView(weatherFooter);

        reloadContent();

        return addHeaderAndFooter(root);
    }

    private void reloadContent() {
        // List state is saved before the adapter is replaced and restored after, so a reload keeps
        // the scroll position.
        Parcelable savedPos = list.onSaveInstanceState();
        JSONObject conf = getConfiguration();

        WeatherAdapter adapter = new WeatherAdapter(getActivity(),
                conf,
                getContentObject(),
                getContentList(),
                getOriginAffinity());
        try {
            // A ValueException from the header also skips the footer update.
            weatherHeader.setWeather(getWeatherContent());
            weatherFooter.setWeather(getWeatherContent());
        } catch (ValueException e) {
            Log.e(TAG, "Could not set weather content", e);
        }
        list.setAdapter(adapter);
        list.onRestoreInstanceState(savedPos);
        // -1 means no boundary marker; any other value scrolls there, overriding the restored
        // position.
        int scrollTo = adapter.getBoundaryMarkerPosition();
        if (scrollTo != -1) {
            UI.scrollToPosition(list, scrollTo);
        }
        configureTableSeparators(list);
    }
    
    private Content getWeatherContent() {
        return getContentObject();
    }

    @Override
    public void onGroupChanged(String group) {
        super.onGroupChanged(group);
        // Runs after the base class has handled the group change, so the new adapter reads the
        // updated content.
        reloadContent();
    }
}
