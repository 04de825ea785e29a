/*
 * Supplies one shared UIBuilder. On first use it reads the uibuilder class name from the app
 * config, creates that class by reflection through its no-argument constructor, and uses it when
 * it implements UIBuilder.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.util.Log;

public class UIBuilderFactory {
    private static final String TAG = UIBuilderFactory.class.getSimpleName();
    private static UIBuilder instance = null;

    public static UIBuilder getInstance(Context context) {
        if (instance == null) instance = createUIBuilder(context);
        return instance;
    }

    private static UIBuilder createUIBuilder(Context context) {
        try {
            AppConfig appConfig = AppConfig.readFromAssetsDynappProperties(context);
            if (appConfig.getUibuilder() != null && appConfig.getUibuilder().length() > 0) {
                Class<?> clazz = Class.forName(appConfig.getUibuilder());
                Object instance = clazz.newInstance();
                if (instance instanceof UIBuilder) {
                    return (UIBuilder) instance;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create action handler", e);
        }
        // Reached for an empty name, a class that is not a UIBuilder, or any exception; this
        // fallback is cached just like a configured builder.
        return new DynappUIBuilder();
    }
}
