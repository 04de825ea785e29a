/*
 * Builds a non-clickable list of forecast rows for a weather screen. The constructor reads an
 * optional configuration for the row cell name, item bindings and boundary markers. It takes the
 * temperature units and the "forecast" list from the content object when present, and hands a
 * flattened, sectioned item list to the base adapter. getView first lets the base adapter supply a
 * view. Only when that returns null does it inflate or reuse a weather cell, bind the item's
 * content to it and paint alternating row backgrounds sized to the platform's preferred list item
 * height.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.cell.WeatherCell;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.NoValueException;

/**
 * An adapter for displaying a list of weather forecasts.
 */
public class WeatherAdapter extends DynappBaseAdapter {
    /**
     * Content key read in the constructor to pick the units given to each newly inflated
     * WeatherCell.
     */
    public static final String TEMP_UNITS = "tempUnits";
    private static final String TAG = WeatherAdapter.class.getSimpleName();
    private static final String FORECAST_KEY = "forecast";
    private ContentBinder itemBinder = null;
    /**
     * Default cell name, replaced whenever the configuration holds a layout object, even one
     * without a cell entry.
     */
    private String cell = "cell-weatherforecast";
    /**
     * Fallback units, kept when content is null or has no tempUnits value.
     */
    private String tempUnits = "celsius";
    /**
     * Row height in pixels from listPreferredItemHeight, or -1 when the theme does not define it;
     * passed to each row's background.
     */
    private int height;
    private Context context;
    private LayoutInflater inflater;
    private Theme theme;

    /**
     * Construct a new adapter.
     * 
     * @param context The context we are running in.
     * @param configuration The statement configuration object.
     * @param content The content state.
     * @param contentList The content.
     * @param originAffinity The affinity of the collection that this adapter
     * represents.
     */
    public WeatherAdapter(Context context,
            JSONObject configuration,
            Content content,
            ContentList contentList,
            ViewAffinity originAffinity) {
        super();
        this.context = context;
        setOriginAffinity(originAffinity);
        theme = ThemeBuilder.getInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Starts as the supplied list; the content's forecast objects replace it when they exist.
        ContentList items = contentList;
        SectionOrganizer sectionHelper = null;
        JSONObject boundaryMarker = null;
        JSONArray boundaryMarkers = null;

        if (configuration != null) {
            if (configuration.has("layout")) {
                JSONObject layoutDefinition = configuration.optJSONObject("layout");
                if (layoutDefinition != null) {
                    cell = layoutDefinition.optString("cell");
                }
            }

            try {
                // A missing or non-array itembindings entry leaves itemBinder null, which is
                // replaced further down by an empty binder.
                itemBinder = new ContentBinder(configuration.getJSONArray("itembindings"));
                itemBinder.setOriginAffinity(getOriginAffinity());
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse bindings");
            }

            sectionHelper = new SectionOrganizer(context, configuration);
            boundaryMarker = configuration.optJSONObject("boundarymarker");
            boundaryMarkers = configuration.optJSONArray("boundarymarkers");
        }

        if (content != null) {
            tempUnits = content.optString(TEMP_UNITS, tempUnits);
            try {
                // Content forecasts take precedence over contentList; if the key is missing, the
                // supplied list stays.
                items = content.getObjects(FORECAST_KEY);
            } catch (NoValueException e) {
                Log.w("No forecasts in content", e);
            }
        }
        
        // Ensures getView always has a binder, whether configuration was null or its bindings
        // failed to parse.
        if (itemBinder == null) {
            itemBinder = new ContentBinder(new ArrayList<Binding>());
        }
        // Applied again because the binder may have been created just above, after the earlier
        // call.
        itemBinder.setOriginAffinity(originAffinity);

        // sectionHelper and both markers are still null here when configuration was null.
        setItems(createFlatRepresentation(sectionHelper, items, boundaryMarker, boundaryMarkers));
        int[] attrs = new int[] {
            android.R.attr.listPreferredItemHeight
        };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        // Index 0 matches the single requested attribute; -1 is returned when it is not defined.
        height = ta.getDimensionPixelSize(0, -1);
        // The TypedArray is returned to the framework once the value has been read.
        ta.recycle();
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are display-only, so no position reacts to clicks.
        return false;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null result from the base adapter is returned as is; the weather cell path runs
        // only when it returns null.
        View view = super.getView(position, convertView, parent, inflater, theme, context);
        if (view == null) {
            if (convertView == null) {
                // Inflated only when no recycled view is offered; tempUnits is set only on new
                // cells, so a recycled cell keeps the units it was created with.
                convertView = UIBuilderFactory.getInstance(context).createView(context, parent, cell,
                        R.layout.cellweatherforecast, null, null, null);
                if (convertView instanceof WeatherCell) {
                    ((WeatherCell) convertView).setTempUnits(tempUnits);
                }
            }
            
            // The item is cast to Content, so every position reaching this path must hold a
            // Content.
            itemBinder.bind(context, convertView, (Content) getItem(position));

            // Even positions get tableBackground and odd ones tableBackgroundAlt; for example,
            // position 3 gives 3 % 2 = 1, the alternate color.
            String colorName = ((position % 2) == 0) ? "tableBackground"
                    : "tableBackgroundAlt";
            theme.setBackgroundColor(context, convertView, colorName, height);
            view = convertView;
        }
        return view;
    }
}
