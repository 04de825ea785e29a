/*
 * Keeps one app-wide table of translated messages and the matching Locale. The language comes from
 * a stored preference or the device language; messages.properties gives defaults and a
 * per-language file overrides them. Files not yet available are watched through a DataProvider
 * group, and reloads triggered by that group, by device locale changes or by setLanguage re-read
 * both files and broadcast a language update. init must run before instance().
 */
package se.lanteno.dynapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

public class Localization implements OnGroupChanged
{
	private final static String CURRENT_LANGUAGE = "currentLanguage";
	public static final String MESSAGES_PROPERTIES = "messages.properties";
	private final static String LANGUAGE = "language";
	
	private final Context context;
	private Properties defaultProperties;
	private Properties localizedProperties;
	private static Localization instance;
	private String language;
	private Locale locale;
	/**
	 * A random group per instance keeps this object's DataProvider registrations apart from other
	 * groups.
	 */
	private final String group = UUID.randomUUID().toString();
	private static final String TAG = Localization.class.getSimpleName();
	
	/**
	 * The language is set before the locale and messages because both read it; the receiver calls
	 * forceReload whenever the device locale changes.
	 */
	private Localization(Context context)
	{
		this.context = context.getApplicationContext();
		loadSelectedLanguage();
		updateLocale();
		DataProvider.register(context, this, group);
		loadMessages();
		IntentFilter i = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		this.context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Localization.this.forceReload();
			}
		}, i);
	}

	public static synchronized void init(Context context)
	{
		if (instance == null)
		{
			instance = new Localization(context);
		}
	}
	
	public static Localization instance()
	{
		if (instance == null)
		{
			throw new RuntimeException("Localization manager has not been initialized");
		}
		return instance;
	}
	
	private void loadSelectedLanguage()
	{
		language = context.getSharedPreferences(CURRENT_LANGUAGE, Context.MODE_PRIVATE).getString(LANGUAGE, null);
		if(TextUtils.isEmpty(language))
		{
			language = Locale.getDefault().getLanguage();
			// resolveLocaleLanguage reads the field, so the device language must be assigned
			// first; "nb" or "nn" then becomes "no".
			language = resolveLocaleLanguage();
		}
	}

	public void forceReload()
	{
		loadSelectedLanguage();
		updateLocale();
		loadMessages();
	}
	
	private void loadMessages()
	{
		boolean notifyOnChange = false;
		
		// Existing properties mean this is a reload, so listeners are told; the first load from
		// the constructor broadcasts nothing.
		if(defaultProperties != null || localizedProperties != null)
		{
			notifyOnChange = true;
		}
		
		try
		{
			defaultProperties = loadProperties(MESSAGES_PROPERTIES);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not load messages", e);
		}
		
		try
		{
			// For example language "sv" gives "messages_sv.properties"; every dot is replaced,
			// which works because the name holds only one.
			localizedProperties = loadProperties(MESSAGES_PROPERTIES.replace(".", "_" + language + "."));
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not load localized messages for " + language, e);
		}
		
		if(notifyOnChange)
		{
			LanguageUpdate.notifyListeners(context);
		}
	}
	
	private Properties loadProperties(String filename) throws IOException
	{
		DataProvider provider = new DataProvider(context, group);
		Properties prop = new Properties();
		InputStream inputStream = null;
		try
		{
			if(provider.available(filename))
			{
				inputStream = provider.getInputStream(filename);

				// Reader-based loading reads UTF-8; older platforms use the stream form, which
				// Properties reads as ISO 8859-1.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
					InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
					prop.load(isr);
				}
				else
				{
					prop.load(inputStream);
				}
			}
			else
			{
				// when the requested resource becomes available, loadMessages will be called.
				DataProvider.listenFor(context, group, filename);
			}

			// An unavailable file yields empty properties rather than an error, so get falls back
			// to the key.
			return prop;
		}
		finally 
		{
			IO.closeQuietly(inputStream);
		}
	}
	
	public void setLanguage(String lang) 
	{
		boolean remove = false;
		// An empty value clears the choice: the device language is used and the stored preference
		// removed, so later starts follow the device; an unchanged language saves and reloads
		// nothing.
		if(TextUtils.isEmpty(lang))
		{
			lang = Locale.getDefault().getLanguage();
			if("nb".equals(lang) || "nn".equals(lang))
			{
				lang = "no";
			}
			remove = true;
		}

		if(!lang.equals(language))
		{
			language = lang;
			updateLocale();
			SharedPreferences.Editor ed = context.getSharedPreferences(CURRENT_LANGUAGE, Context.MODE_PRIVATE).edit();
			if(remove)
			{
				ed.remove(LANGUAGE);
			}
			else
			{
				ed.putString(LANGUAGE, lang);
			}
			ed.commit();
			loadMessages();
		}
	}
	
	public Locale getLocale()
	{
		return locale;
	}
	
	private String resolveLocaleLanguage()
	{
		String locale = language;
		if("nb".equals(locale) || "nn".equals(locale))
		{
			locale = "no";
		}
		return locale;
	}
	
	private void updateLocale() 
	{
		final String localeLanguage = resolveLocaleLanguage();
		
		try
		{
			// Combines the chosen language with the device country; on failure the device default
			// locale is used.
			locale = new Locale(localeLanguage, Locale.getDefault().getCountry());
		}
		catch(Exception e)
		{
			locale = Locale.getDefault();
			Log.e(TAG, "Could not load locale for " + language, e);
		}
	}

	@Override
	public void onGroupChanged(String group)
	{
		// only the localization group is registered here.
		loadMessages();
	}
	
	public String get(String key)
	{
		// The localized file wins over the defaults; a key missing from both is returned
		// unchanged, so get("title") gives "title".
		if(localizedProperties != null && localizedProperties.containsKey(key))
		{
			key = localizedProperties.getProperty(key);
		}
		else if(defaultProperties != null && defaultProperties.containsKey(key))
		{
			key = defaultProperties.getProperty(key);
		}
		return key;
	}
}
