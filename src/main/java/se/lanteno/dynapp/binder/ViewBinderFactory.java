/*
 * Supplies one shared BinderProvider, created on the first request and reused afterwards. The
 * class named by the app config's view binder provider setting is loaded and instantiated by
 * reflection. ViewBinderProvider is used when no class is named, when loading or construction
 * throws, or when the object is not a BinderProvider.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.AppConfig;

public class ViewBinderFactory {

    private static final String TAG = ViewBinderFactory.class.getSimpleName();
    private static BinderProvider instance = null;

    public static BinderProvider getInstance(Context context) {
        if (instance == null) {
            instance = createViewBinderProvider(context);
        }

        return instance;
    }

    private static BinderProvider createViewBinderProvider(Context context) {
        try {
            AppConfig appConfig = AppConfig.readFromAssetsDynappProperties(context);
            if (appConfig.getViewBinderProvider() != null) {
                Class<?> providerClass = Class.forName(appConfig.getViewBinderProvider());
                // newInstance needs an accessible no-argument constructor; any failure is caught
                // and logged below.
                Object provider = providerClass.newInstance();
                if (provider instanceof BinderProvider) {
                    return (BinderProvider) provider;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create ViewBinderProvider", e);
        }

        // This default is also cached by getInstance, so a failed custom provider is not retried.
        return new ViewBinderProvider();
    }
}
