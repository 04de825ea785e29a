/*
 * Supplies one shared PersistEncrypted, created on first request: a class named in the app's
 * dynapp properties is instantiated by reflection, and DynappPersistEncrypt is used otherwise.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.util.Log;

public class PersistEncryptedFactory
{
	private static final String TAG = PersistEncryptedFactory.class
			.getSimpleName();
	private static PersistEncrypted instance = null;
	
	public static PersistEncrypted getInstance(Context context)
	{
		if (instance == null)
		{
			instance = createPersistEncrypted(context);
		}
		return instance;
	}

	private static PersistEncrypted createPersistEncrypted(Context context)
	{
		// check what implementation to load
		try
		{
			AppConfig config = AppConfig.readFromAssetsDynappProperties(context);
			// Falls back to the default when no class is named, the class can't be loaded or built
			// with a no-argument constructor, or the object doesn't implement PersistEncrypted.
			if (config.getPersistencrypted() != null
					&& config.getPersistencrypted().length() > 0)
			{
				Class<?> c = Class.forName(config.getPersistencrypted());
				Object obj = c.newInstance();
				if (obj instanceof PersistEncrypted)
				{
					return (PersistEncrypted) obj;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not create action handler", e);
		}

		// create the default provider
		return new DynappPersistEncrypt();
	}
}
