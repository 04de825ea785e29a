/*
 * Lazily creates one ActionHandler for the process and reuses it, so only the first caller's
 * context reaches the handler. The class named by the app config's actionhandler entry is built
 * through its first public constructor, with the context as its only argument. Any failure there
 * becomes a RuntimeException. Without that entry, a DynappActionHandler is used.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.text.TextUtils;

public class ActionHandlerFactory {

	private static ActionHandler instance = null;

	public static ActionHandler getInstance(Context context) {
		if (instance == null) {
			instance = createActionHandler(context);
		}

		return instance;
	}

	private static ActionHandler createActionHandler(Context context)  {
		try {
			AppConfig conf = AppConfig.readFromAssetsDynappProperties(context);
			if (!TextUtils.isEmpty(conf.getActionhandler())) {
				Class<?> clazz = Class.forName(conf.getActionhandler());
				Object[] argument = { context };

				Object actionhandler = clazz.getConstructors()[0].newInstance(argument);
				return (ActionHandler) actionhandler;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return new DynappActionHandler(context);
	}
}
