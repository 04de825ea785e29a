/*
 * Footer showing where weather data comes from and when it was last updated. Each constructor
 * inflates the weathersourcefooter layout, finds the caption and timestamp views, and applies
 * theme fonts and colors. setWeather binds the source caption and a web link through a fresh
 * ContentBinder that carries the affinity from setOriginAffinity. It then formats the lastUpdated
 * value: the value is parsed as a local timestamp without a zone and rewritten as a short date and
 * time in the app's locale inside the last_updated_format string.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.Localization;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ValueException;

/**
 * Footer for weather views.
 */
public class WeatherSourceFooterView extends LinearLayout {

    /**
     * The pattern has no zone or milliseconds, so the value is read in the device's default time
     * zone; parse ignores any characters after the seconds.
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String TAG = WeatherSourceFooterView.class.getSimpleName();
    private TextView sourceCaptionView;
    private TextView lastUpdatedView;
    /**
     * Stays UNKNOWN until setOriginAffinity is called; read only in setWeather.
     */
    private ViewAffinity originAffinity = ViewAffinity.UNKNOWN;
    private Theme theme;

    /**
     * Construct a new view.
     * 
     * @param context the context we are running in.
     */
    public WeatherSourceFooterView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Construct a new view.
     * 
     * @param context the context we are running in.
     * @param attrs view attributes.
     */
    public WeatherSourceFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Construct a new view.
     * 
     * @param context the context we are running in.
     * @param attrs view attributes.
     * @param defStyle view style.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WeatherSourceFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Set the affinity kind for this view.
     * 
     * @param affinity The affinity.
     */
    public void setOriginAffinity(ViewAffinity affinity) {
        this.originAffinity = affinity;
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated before findViews, which needs the children to exist; attaching puts them
        // directly inside this LinearLayout.
        inflater.inflate(R.layout.weathersourcefooter, this, true);
        setOrientation(VERTICAL);
        findViews();
        // The class's simple name is the tag that the link binding's view name refers to.
        setTag(TAG);
        theme = ThemeBuilder.getInstance(context);
        theme(theme);
    }

    // Locate the parts of view we need to manipulate.
    private void findViews() {
        sourceCaptionView = (TextView) findViewById(R.id.sourceCaption);
        lastUpdatedView = (TextView) findViewById(R.id.lastUpdated);
    }

    /**
     * Only fonts and colors the theme defines are applied; anything else keeps the layout's
     * styling.
     */
    private void theme(Theme theme) {
        if (theme.hasFont("tableDetail")) {
            theme.setFont(lastUpdatedView, "tableDetail");
            theme.setFont(sourceCaptionView, "tableDetail");
        }
        if (theme.hasColor("tableText")) {
            lastUpdatedView.setTextColor(theme.getColor("tableText"));
            sourceCaptionView.setTextColor(theme.getColor("tableText"));
        }
    }

    /**
     * Update view contents with a set of weather information.
     * 
     * @param weather The weather.
     * @throws ValueException If any of the content reading fails.
     */
    public void setWeather(Content weather) throws ValueException {
        // Null content only logs; both texts keep their previous values.
        if (weather == null) {
            Log.w(TAG, "Null weather");
        } else {
            // As in the header view, if a binding fails to build, only the bindings made before it
            // are used.
            ContentBinder binder = createBinder();
            binder.setOriginAffinity(originAffinity);
            binder.bind(getContext(), this, weather);
            String dateStr = weather.optString("lastUpdated");
            // A missing value clears the timestamp instead of leaving one from an earlier call.
            if (dateStr != null) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat(ISO_FORMAT);
                Date date;
                try {
                    date = dateFormatter.parse(dateStr);
                    // Output follows the app's Localization locale, which can differ from the
                    // device locale used when parsing.
                    Locale aLocale = Localization.instance().getLocale();
                    DateFormat dateOutFormat = DateFormat
                            .getDateInstance(DateFormat.SHORT, aLocale);
                    DateFormat timeOutFormat = DateFormat
                            .getTimeInstance(DateFormat.SHORT, aLocale);
                    // The format resource receives the short date as its first argument and the
                    // short time as its second.
                    String s = getResources().getString(R.string.last_updated_format,
                            dateOutFormat.format(date),
                            timeOutFormat.format(date));
                    lastUpdatedView.setText(s);
                } catch (ParseException e) {
                    // An unparseable value blanks the field instead of showing stale text.
                    Log.e(TAG, "Could not parse date", e);
                    lastUpdatedView.setText("");
                }
            } else {
                lastUpdatedView.setText("");
            }
        }
    }

    /**
     * The caption binding looks up sourceCaption; the link binding names TAG, this view's tag,
     * with a literal view-web action and sourceLink as its looked-up parameter.
     */
    private ContentBinder createBinder() {
        List<Binding> bindings = new ArrayList<Binding>();
        try {
            bindings.add(createBinding("sourceCaption"));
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
     * Builds lookup, literal and lookup JSON specs for value, action and parameter; a null action
     * or actionParam leaves that part null.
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
