/*
 * Stores form values as strings under a caller-chosen key in the private preferences file
 * "persistForm", and loadValues returns null when nothing is saved. Each write uses commit(),
 * which writes synchronously. clearFormCache removes every key in that file.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.content.SharedPreferences;

public class FormCache {
	public static final String PERSIST_FORM = "persistForm";
	
	public static void saveValues(Context context, String persistKey, String values) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PERSIST_FORM, Context.MODE_PRIVATE).edit();
		editor.putString(persistKey, values).commit();
	}
	
	public static String loadValues(Context context, String persistKey) {
		SharedPreferences preferences = context.getSharedPreferences(PERSIST_FORM, Context.MODE_PRIVATE);
		return preferences.getString(persistKey, null);
	}

	public static void clearFormCache(Context context) {
		context.getSharedPreferences(PERSIST_FORM, Context.MODE_PRIVATE).edit().clear().commit();
		
	}

	public static void deleteValues(Context context, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PERSIST_FORM, Context.MODE_PRIVATE).edit();
		editor.remove(key).commit();
	}
}
