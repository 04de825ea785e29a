/*
 * Picks a DynappContentProvider by name. A null name gives a DefaultContentProvider, and the
 * preprocessor name gives a PreprocessorContentProvider. Any other name is looked up in the app
 * config and the class found there is loaded by reflection. When no class name is configured, or
 * any reflective step throws, it falls back to a DynappContentProviderRouter.
 */
package se.lanteno.dynapp.content;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.store.DynappContentProviderRouter;

public class ContentProviderFactory {
	private static final String TAG = ContentProviderFactory.class.getSimpleName();

	public static DynappContentProvider createProvider(Context context, String providerName) {
		DynappContentProvider returnProvider;
		if (providerName == null) {
			returnProvider = new DefaultContentProvider(context);
		} else if (PreprocessorContentProvider.DATA_ITEMS_PREPROCESSOR.equals(providerName)) {
			returnProvider = new PreprocessorContentProvider(context);
		} else {
			try {
				AppConfig config = AppConfig.readFromAssetsDynappProperties(context);
				String className = config.getContentProvider(providerName);
				if (className != null) {
					@SuppressWarnings("unchecked")
					Class<DynappContentProvider> clazz = (Class<DynappContentProvider>) Class.forName(className);
					// The class needs a public constructor taking exactly a Context; without one
					// getConstructor throws, and the catch below logs it before the router
					// fallback.
					Constructor<?> ctor = clazz.getConstructor(Context.class);
					DynappContentProvider loadedProvider = (DynappContentProvider)ctor.newInstance(context);
					return loadedProvider;
				}
			} catch (Exception ex) {
				Log.e(TAG, "Could not create content provider", ex);
			}
			returnProvider =  new DynappContentProviderRouter(context);
		}
		return returnProvider;
	}
}
