/*
 * Supplies one process-wide ComponentManager, created on the first call. If the app properties
 * name a component provider class, that class is loaded and its first public constructor is called
 * with no arguments, and any failure there becomes a RuntimeException; otherwise a plain
 * ComponentManager is used.
 */
package se.lanteno.dynapp.component;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

import se.lanteno.dynapp.AppConfig;

public class ComponentProviderFactory {

    private static ComponentManager instance = null;

    public static ComponentManager getInstance(Context context) {
        if(instance == null) {
            instance = createManager(context);
        }
        return instance;
    }

    private static ComponentManager createManager(Context context) {
        try {
            AppConfig appConfig = AppConfig.readFromAssetsDynappProperties(context);
            if(!TextUtils.isEmpty(appConfig.getComponentprovider())) {
                Class<?> ActivityManagerFactoryClass = Class.forName(appConfig.getComponentprovider());
                Constructor<?> defaultConstructor = ActivityManagerFactoryClass.getConstructors()[0];
                return (ComponentManager) defaultConstructor.newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new ComponentManager();
    }
}
