/*
 * A text view used as a themed button: setConfiguration stores the JSON configuration, styles
 * text, font and a rounded background from theme keys, loads optional JSON content, builds an
 * action that clicks trigger, and resolves the label against that content. With a null
 * configuration the default theme keys are used and the listener and text are cleared. Content has
 * to be loaded before the action and label are built, since both read it.
 */
package se.lanteno.dynapp.cell.viewcell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.Configurable;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;

public class ViewCellButton extends TextView implements Configurable {

    private static final String TAG = ViewCellButton.class.getSimpleName();

    /**
     * Corner radius used when the configuration has no "buttoncornerradius"; it is passed through
     * UI.dpToPx before drawing.
     */
    public static final int DEFAULT_BUTTON_RADIUS = 5;
    private JSONObject configuration;
    private Content content;


    public ViewCellButton(Context context) {
        super(context);
    }

    public ViewCellButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewCellButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads the stored configuration field rather than a parameter, so it must run after that
     * field is set. Each key names a theme entry, not a literal colour; e.g. "color":"accent"
     * looks up theme colour "accent", and a missing "color" looks up "button".
     */
    private void theme() {
        Theme theme = ThemeBuilder.getInstance(getContext());
        String textColorKey, fontKey, colorKey, pressedColorKey;
        int buttonRadius;

        if(configuration == null) {
            textColorKey = "buttonText";
            fontKey = "buttonText";
            colorKey = "button";
            pressedColorKey = "buttonPressed";
            buttonRadius = DEFAULT_BUTTON_RADIUS;
        } else {
            textColorKey = configuration.optString("textcolor", "buttonText");
            fontKey = configuration.optString("font", "buttonText");
            colorKey = configuration.optString("color", "button");
            pressedColorKey = configuration.optString("pressedColor", "buttonPressed");
            buttonRadius = configuration.optInt("buttoncornerradius", DEFAULT_BUTTON_RADIUS);
        }

        setTextColor(theme.getColor(textColorKey));
        theme.setFont(this, fontKey);

        int color = theme.getColor(colorKey);
        int pressedColor = theme.getColor(pressedColorKey);
        // Each gradient array repeats one colour, so every state is a flat fill; the second array
        // carries the pressedColor value.
        Drawable background = ThemeHelper.buttonBackground(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color, color}, new int[]{pressedColor, pressedColor},
                UI.dpToPx(getContext(), buttonRadius));
        UI.setBackground(this, background);
    }

    @Override
    public void setConfiguration(JSONObject configuration) {
        this.configuration = configuration;

        theme();
        if(configuration != null) {
            loadContent(configuration);
            final Action action = new Action.Builder()
                    .fromJson(getContext(), configuration, content)
                    .setContent(content)
                    .build(getContext());
            // A click listener is set only when the action reports it can be handled.
            if (action.canHandle(getContext())) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.handle(getContext());
                    }
                });
            }

            // A missing "label" passes null to ValueResolver, which resolves the label against the
            // loaded content.
            setText(ValueResolver.getValue(getContext(),
                    configuration.optString("label", null), content));
        } else {
            setOnClickListener(null);
            setText("");
        }
    }

    /**
     * Clears content first, so a configuration without "content", or with content that cannot be
     * read or parsed, leaves it null. The "content" value is tried as a DataProvider key first; if
     * not available there, it is parsed directly as JSON text.
     */
    private void loadContent(JSONObject configuration) {
        content = null;
        String contentKey = configuration.optString("content", null);
        if(!TextUtils.isEmpty(contentKey)) {
            try {
                DataProvider dataProvider = new DataProvider(getContext());
                if (dataProvider.available(contentKey)) {
                    content = new JSONContent(dataProvider.getString(contentKey));
                } else {
                    content = new JSONContent(contentKey);
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not read content", e);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse json content", e);
            }
        }
    }
}
