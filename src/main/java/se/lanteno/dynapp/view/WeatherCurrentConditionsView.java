/*
 * Shows current weather: a condition icon, temperature with a unit suffix, wind, precipitation,
 * description, and a location with a web link. Each constructor inflates the currentconditions
 * layout into this view, looks up its children and applies theme fonts, colors and icons once.
 * setWeather binds the location and link through a ContentBinder built on each call with the
 * affinity from setOriginAffinity. It then fills the other fields from the "current" sub-object.
 * setOriginAffinity has to be called before setWeather for the binder to receive the affinity.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ValueException;
import se.lanteno.dynapp.util.WeatherUtil;

/**
 * View matching the weathercurrentconditions widget.
 */
public class WeatherCurrentConditionsView extends LinearLayout {
    /**
     * Also used as this view's tag and as the view name of the link binding.
     */
    private static final String TAG = WeatherCurrentConditionsView.class.getSimpleName();
    private TextView descriptionView;
    private TextView precipitationView;
    private TextView windView;
    private TextView tempView;
    private TextView locationView;
    private ImageView conditionView;
    private ImageView iconWindView;
    private ImageView iconPrecipitationView;
    /**
     * Stays UNKNOWN until setOriginAffinity is called; read only in setWeather.
     */
    private ViewAffinity originAffinity = ViewAffinity.UNKNOWN;
    private Theme theme;
    
    /**
     * Construct a new view.
     * @param context The context the view is running in.
     */
    public WeatherCurrentConditionsView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Construct a new view.
     * @param context The context the view is running in.
     * @param attrs attributes.
     */
    public WeatherCurrentConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Construct a new view.
     * @param context The context the view is running in.
     * @param attrs attributes.
     * @param defStyle style.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WeatherCurrentConditionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Set the affinity kind for this view.
     * @param affinity The affinity.
     */
    public void setOriginAffinity(ViewAffinity affinity) {
        this.originAffinity = affinity;
    }

    
    /**
     * Update view contents with a set of weather information.
     * @param weather The weather.
     * @throws ValueException If any of the content reading fails.
     */
    public void setWeather(Content weather) throws ValueException {
        // Null content leaves every field showing what it showed before.
        if (weather == null) {
            Log.w(TAG, "Null weather");
            return;
        }
        
        // A new binder is built on every call; if building a binding throws, the binder gets only
        // the bindings added before the failure.
        ContentBinder binder = createBinder();
        binder.setOriginAffinity(originAffinity);
        binder.bind(getContext(), this, weather);
        // Reading current or its condition may throw ValueException to the caller; the binder has
        // already run, but none of the fields below are updated.
        Content current = weather.getObject("current");
        conditionView.setImageDrawable(WeatherUtil.weatherIcon(getContext(), theme,
                current.getInt("condition")));

        // A null value becomes empty text, so a value from an earlier call is cleared.
        String text = current.optString("wind");
        windView.setText((text == null) ? "" : text);

        text = current.optString("precipitation");
        precipitationView.setText((text == null) ? "" : text);
        
        // The units come from the top-level weather object, not from current, and their suffix is
        // appended directly to the temperature text.
        String temp = current.optString("temp");
        if (temp != null) {
            tempView.setText(temp + WeatherUtil.tempSufix(weather.optString("tempUnits")));
        } else {
            tempView.setText("");
        }
        text = current.optString("description");
        descriptionView.setText((text == null) ? "" : text);
    }
    
    /**
     * Order matters: the layout must be inflated before findViews can find children, and theming
     * needs those children.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view puts the layout's children directly inside this LinearLayout.
        inflater.inflate(R.layout.currentconditions, this, true);
        setOrientation(VERTICAL);
        setTag(TAG);
        findViews();
        theme = ThemeBuilder.getInstance(context);
        theme(theme);
    }

    // Locate the parts of view we need to manipulate.
    private void findViews() {
        descriptionView = (TextView) findViewById(R.id.description);
        precipitationView = (TextView) findViewById(R.id.precipitation);
        tempView = (TextView) findViewById(R.id.temp);
        locationView = (TextView) findViewById(R.id.location);
        conditionView = (ImageView) findViewById(R.id.condition);
        windView = (TextView) findViewById(R.id.wind);
        iconPrecipitationView = (ImageView) findViewById(R.id.iconprecipitation);
        iconWindView = (ImageView) findViewById(R.id.iconwind);
    }
    
    /**
     * The temperature uses the weatherTemperature font and color when that font exists, otherwise
     * the title font with the tableText color; with neither font it keeps the layout's styling.
     */
    private void theme(Theme theme) {
        if (theme.hasFont("tableDetail")) {
            theme.setFont(descriptionView, "tableDetail");
            theme.setFont(windView, "tableDetail");
            theme.setFont(precipitationView, "tableDetail");
        }
        if (theme.hasFont("weatherTemperature")) {
            theme.setFont(tempView, "weatherTemperature");
            if (theme.hasColor("weatherTemperature")) {
                tempView.setTextColor(theme.getColor("weatherTemperature"));
            }
        } else if (theme.hasFont("title")) {
            theme.setFont(tempView, "title");
            if (theme.hasColor("tableText")) {
                tempView.setTextColor(theme.getColor("tableText"));
            }
        }
        if (theme.hasFont("tableText")) {
            theme.setFont(locationView, "tableText");
        }
        // One tableText color covers the four secondary text views; tempView is colored only in
        // the branch above.
        if (theme.hasColor("tableText")) {
            precipitationView.setTextColor(theme.getColor("tableText"));
            windView.setTextColor(theme.getColor("tableText"));
            locationView.setTextColor(theme.getColor("tableText"));
            descriptionView.setTextColor(theme.getColor("tableText"));
        }
        // A null image keeps the layout's own icon; an IOException on the wind icon also skips the
        // precipitation icon.
        try {
            Drawable windicon = theme.getThemeImage(getContext(), "iconwind");
            if (windicon != null) {
                iconWindView.setImageDrawable(windicon);
            }
            Drawable precipitationicon = theme.getThemeImage(getContext(), "iconprecipitation");
            if (precipitationicon != null) {
                iconPrecipitationView.setImageDrawable(precipitationicon);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not load image", e);
        }
    }

    /**
     * The first binding looks up location into the location view; the second names TAG, the tag
     * set on this view in init, with a literal view-web action whose parameter is looked up from
     * sourceLink.
     */
    private ContentBinder createBinder() {
        List<Binding> bindings = new ArrayList<Binding>();
        try {
            bindings.add(createBinding("location"));
            bindings.add(createBinding(TAG, null, "view-web", "sourceLink"));
        } catch (JSONException e) {
            Log.e(TAG, "Could not create bindings", e);
        }
        return new ContentBinder(bindings);
    }

    /**
     * Shorthand for a binding whose view name and looked-up value key are the same.
     */
    private Binding createBinding(String view) throws JSONException {
        return createBinding(view, view, null, null);
    }
    
    /**
     * Each part is a small JSON spec: the value is a lookup of the given key, the action is a
     * literal, and its parameter is a lookup; a null action or actionParam leaves that part null.
     */
    private Binding createBinding(String view, String value, String action, String actionParam)
            throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "lookup");
        obj.put("value", value);
        JSONObject buttonObj = null;
        if (action != null) {
            buttonObj = new JSONObject();
            buttonObj.put("type", "literal");
            buttonObj.put("value", action);
        }
        JSONObject actionParamObj = null;
        if (actionParam != null) {
            actionParamObj = new JSONObject();
            actionParamObj.put("type", "lookup");
            actionParamObj.put("value", actionParam);
        }
        return new Binding(view, obj, buttonObj, actionParamObj);
    }
    
}
