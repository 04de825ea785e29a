/*
 * Supplies one shared CellBuilder for the process. On first use it reads the app config and tries
 * to create, by reflection, the class named there. That class needs a public constructor that
 * takes a Context. If no name is set, the class is not a CellBuilder, or any step throws, a
 * DynappCellBuilder is used instead.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;

import se.lanteno.dynapp.AppConfig;

/**
 * Factory class for cell builders. Creates the cell builder named in the app config, or a DynappCellBuilder otherwise.
 */
public class CellBuilderFactory {
    private static final String TAG = CellBuilderFactory.class.getSimpleName();

    /**
     * Cached after the first call, so the config is read only once for as long as this class stays
     * loaded.
     */
    private static CellBuilder instance = null;
    
    public static CellBuilder getInstance(Context context) {
        if(instance == null)
            instance = createCellBuilder(context);
        return instance;
    }
    
    private static CellBuilder createCellBuilder(Context context) {
        try {
            AppConfig config = AppConfig.readFromAssetsDynappProperties(context);
            if (! TextUtils.isEmpty(config.getCellbuilder())) {
                Class<?> clazz = Class.forName(config.getCellbuilder());
                Constructor<?> constructor = clazz.getConstructor(Context.class);
                // The application context is passed, so the cached builder holds no reference to
                // an activity.
                Object object = constructor.newInstance(context.getApplicationContext());
                // An object that does not implement CellBuilder is dropped, and control falls
                // through to the default builder.
                if(object instanceof CellBuilder)
                    return (CellBuilder) object;
            }
        } catch (Exception e) {
            // Any failure in reading the config, looking up the class or constructing it ends up
            // here and falls back to the default.
            Log.e(TAG, "Could not create action handler", e);
        }
        return new DynappCellBuilder(context.getApplicationContext());
    }
}
