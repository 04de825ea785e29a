/*
 * Builds and caches the app's Theme by layering values into the same color, image and font maps.
 * Defaults from string-array resources go in first, then the theme JSON file named by root.json's
 * "theme" key (or theme.json), then that file's "android" object, so later layers replace earlier
 * entries with the same key. getInstance holds one shared Theme built on first use, and
 * invalidateTheme drops it and notifies listeners. Errors while reading the theme file are logged,
 * and the theme built so far is returned.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.dataprovider.DataProviderFactory;
import se.lanteno.dynapp.dataprovider.DefaultDataProviderFactory;
import se.lanteno.dynapp.helper.ThemeUpdateHelper;

public class ThemeBuilder {

    private static final String TAG = ThemeBuilder.class.getSimpleName();
    private static final String DEFAULT_THEME = "theme.json";
    private static final String ANDROID_THEME = "android";
    protected static final String THEME_UPDATER = "themeUpdater";

    /**
     * Shared theme; null until the first getInstance, and null again after invalidateTheme.
     */
    private static Theme instance = null;
    /**
     * Cached theme file name; once set, invalidateTheme does not reset it.
     */
    private static String themeItem = null;

    /**
     * Returns the theme file name from root.json's "theme" key, or theme.json when the key is
     * absent or root.json can't be read or parsed; the result, fallback included, is cached for
     * all later calls.
     */
    public static String themeItem(Context context) {
        if (themeItem == null) {
            DataProvider dp = new DataProvider(context);
            try {
                themeItem = new JSONObject(dp.getString("root.json")).optString("theme", DEFAULT_THEME);
            } catch (Exception e) {
                Log.e(TAG, "Could not load root configuration", e);
                themeItem = DEFAULT_THEME;
            }
        }
        return themeItem;
    }

    /**
     * Synchronized so that concurrent first calls build only one Theme. If building throws, a bare
     * Theme is returned without being cached, so the next call tries to build again.
     */
    public static synchronized Theme getInstance(Context context) {
        try {
            if (instance == null) instance = build(context);
        } catch (Exception e) {
            Log.e(TAG, "Could not load theme", e);
            if (instance == null) return new Theme(context);
        }
        return instance;
    }

    /**
     * Only drops the cached Theme, which is rebuilt lazily on the next getInstance; the file name
     * cached by themeItem is kept.
     */
    public static void invalidateTheme(Context context) {
        instance = null;
        ThemeUpdateHelper.notifyThemeUpdated(context);
    }

    /**
     * Theme receives dpFactory as passed, even when null, while the provider used to read files
     * falls back to DefaultDataProviderFactory. Defaults load before the theme file so that the
     * file can override them.
     */
    public static Theme build(Context context, DataProviderFactory dpFactory) {
        Theme theme = new Theme(context, dpFactory);
        DataProviderFactory dpF = dpFactory == null ? new DefaultDataProviderFactory() : dpFactory;
        loadDefaultTheme(context, theme);
        return buildTheme(context, dpF.newInstance(context), theme);
    }

    public static Theme build(Context context) {
        Theme theme = new Theme(context, new DefaultDataProviderFactory());
        // The new theme is registered with DataProvider under THEME_UPDATER, and the provider
        // below is created with that same name.
        DataProvider.register(context.getApplicationContext(), theme, THEME_UPDATER);
        DataProvider dp = new DataProvider(context, THEME_UPDATER);
        loadDefaultTheme(context, theme);
        return buildTheme(context, dp, theme);
    }

    private static Theme buildTheme(Context context, DataProvider dp, Theme theme) {
        try {
            // Unlike themeItem, this reads root.json afresh and checks that it is available first,
            // so a missing root.json falls back to theme.json without an exception.
            String themeFile = DEFAULT_THEME;
            if (dp.available("root.json")) {
                themeFile = new JSONObject(dp.getString("root.json")).optString("theme", DEFAULT_THEME);
            }

            JSONObject themeConfiguration = new JSONObject(dp.getString(themeFile));
            loadTheme(context, themeConfiguration, theme);

            // The android object is applied after the shared keys so its values replace them.
            // getJSONObject throws JSONException when the key is missing or not an object, and
            // that exception is ignored.
            try {
                // Load Android specific theme (if any)
                themeConfiguration = themeConfiguration.getJSONObject(ANDROID_THEME);
                loadTheme(context, themeConfiguration, theme);
            } catch (JSONException ignored) {}

        } catch (Exception e) {
            // A missing theme file or invalid JSON leaves the theme with whatever layers were
            // already applied.
            Log.e(TAG, "Unable to create theme.", e);
        }

        return theme;
    }

    private static void loadDefaultTheme(Context context, Theme theme) {
        try {
            // Default colors
            for (String defColor : context.getResources().getStringArray(R.array.defaultColors)) {
                // Each resource entry has the form name|value and is split at the first pipe only,
                // so the value may contain pipes; for example "title|#FFFFFF" puts key title with
                // value #FFFFFF. Entries without a pipe are skipped.
                String[] color = defColor.split("\\|", 2);
                if (color.length > 1) theme.getColors().put(color[0], color[1]);
            }

            // Default images
            for (String defaultImage : context.getResources().getStringArray(R.array.defaultImages)) {
                String[] image = defaultImage.split("\\|", 2);
                if (image.length > 1) theme.getImages().put(image[0], image[1]);
            }

            // Default fonts
            try {
                // Font values are JSON objects. An IOException from the loader or a JSONException
                // from any entry stops the remaining default fonts, but colors and images already
                // put are kept.
                TypefaceLoader typefaceLoader = new TypefaceLoader(context);
                for (String defaultFont : context.getResources().getStringArray(R.array.defaultFonts)) {
                    String[] font = defaultFont.split("\\|", 2);
                    if (font.length > 1) {
                        JSONObject fontSpec = new JSONObject(font[1]);
                        theme.getFonts().put(font[0], Font.parseFont(context, typefaceLoader, fontSpec));
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to load default fonts", e);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to load default fonts", e);
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource array ends default loading at that point, and the sections after
            // it are not loaded.
            Log.e(TAG, "Default theme not defined", e);
        }
    }

    private static void loadTheme(Context context, JSONObject themeConfiguration, Theme theme) {
        try {
            // Images
            JSONObject images = themeConfiguration.optJSONObject("images");
            if (images != null) {
                Iterator<String> keys = images.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only string values are taken; nested objects, numbers and booleans are
                    // skipped.
                    if (images.get(key) instanceof String)
                        theme.getImages().put(key, images.getString(key));
                }
            }

            // Colors
            JSONObject colors = themeConfiguration.optJSONObject("colors");
            if (colors != null) {
                Iterator<String> keys = colors.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (colors.get(key) instanceof String)
                        theme.getColors().put(key, colors.getString(key));
                }
            }

            // Fonts
            TypefaceLoader typefaceLoader = new TypefaceLoader(context);
            JSONObject fonts = themeConfiguration.optJSONObject("fonts");
            if (fonts != null) {
                Iterator<String> keys = fonts.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each font value must be a JSON object; otherwise getJSONObject throws, and
                    // the outer catch skips the remaining fonts while keeping the images and
                    // colors already applied.
                    JSONObject fontDef = fonts.getJSONObject(key);
                    theme.getFonts().put(key, Font.parseFont(context, typefaceLoader, fontDef));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to create theme.", e);
        }
    }
}
