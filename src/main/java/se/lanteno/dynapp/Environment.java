/*
 * Keeps one process-wide map of string keys and values describing the platform, the library, the
 * app package, the app config and the device, plus values stored across launches. init builds the
 * single instance. That instance registers itself for sync-complete callbacks and fills the map
 * through load, and instance() throws until init has run. load writes the built-in facts first,
 * then overlays values kept as a JSON object in private SharedPreferences, then registers value
 * providers whose keys take precedence in getValue. Each completed sync stores its duration and a
 * timestamp both in the map and in preferences, so the next load finds them again.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.environment.LocaleValueProvider;
import se.lanteno.dynapp.environment.ValueProvider;
import se.lanteno.dynapp.statistics.StatsCollection;
import se.lanteno.dynapp.sync.OnSyncCompleteListener;
import se.lanteno.dynapp.sync.SyncComplete;
import se.lanteno.dynapp.util.UIUtil;

public class Environment implements OnSyncCompleteListener {
    private static final String TAG = Environment.class.getSimpleName();
    /**
     * Every key constant below begins with this prefix; keys made by setUserValue get USER_PREFIX
     * in front of the caller's key.
     */
    public static final String ENVIRONMENT_PREFIX = "env_";
    public static final String DEVICE_PREFIX = ENVIRONMENT_PREFIX + "device_";
    public static final String DYNAPP_PREFIX = ENVIRONMENT_PREFIX + "dynapp_";
    public static final String APP_PREFIX = ENVIRONMENT_PREFIX + "app_";
    public static final String USER_PREFIX = ENVIRONMENT_PREFIX + "usr_";
    public static final String PLATFORM = ENVIRONMENT_PREFIX + "platform";
    public static final String OS_VERSION = ENVIRONMENT_PREFIX + "os_version";
    public static final String DYNAPP_VERSION = DYNAPP_PREFIX + "version";
    public static final String DYNAPP_INSTALLATION_ID = DYNAPP_PREFIX + "installation_id";
    public static final String DYNAPP_BASE_URL = DYNAPP_PREFIX + "base_url";
    public static final String DYNAPP_APPLICATION = DYNAPP_PREFIX + "application";
    public static final String DYNAPP_GROUP = DYNAPP_PREFIX + "group";
    public static final String DYNAPP_USER = DYNAPP_PREFIX + "user";
    public static final String DYNAPP_CLEAR_CACHE_VERSION = DYNAPP_PREFIX + "clear_cache_version";
    public static final String APP_ID = ENVIRONMENT_PREFIX + "app_id";
    public static final String APP_VERSION = ENVIRONMENT_PREFIX + "app_version";
    public static final String APP_VERSION_CODE = ENVIRONMENT_PREFIX + "app_version_code";
    public static final String APP_INSTALL_TIME = ENVIRONMENT_PREFIX + "app_install_time";
    public static final String APP_UPDATE_TIME = ENVIRONMENT_PREFIX + "app_update_time";
    public static final String DEVICE_MODEL = ENVIRONMENT_PREFIX + "device_model";
    public static final String DEVICE_MANUFACTURER = ENVIRONMENT_PREFIX + "device_manufacturer";
    public static final String DEVICE_BRAND = ENVIRONMENT_PREFIX + "device_brand";
    public static final String DEVICE_TYPE = ENVIRONMENT_PREFIX + "device_type";
    public static final String INTERNET_AVAILABLE = ENVIRONMENT_PREFIX + "device_internet_available";
    public static final String DYNAPP_LAST_SYNC = ENVIRONMENT_PREFIX + "dynapp_last_sync";
    public static final String DYNAPP_SYNC_DURATION = ENVIRONMENT_PREFIX + "dynapp_last_sync_duration";
    /**
     * Name of the SharedPreferences file for persisted values; VALUES is its single entry, a JSON
     * object string keyed by environment key.
     */
    public static final String PERSISTED_ENVIRONMENT = "persistedEnvironment";
    public static final String VALUES = "values";
    /**
     * Set once by init and never replaced afterwards.
     */
    private static Environment instance;
    /**
     * Built-in and persisted values; it is a HashMap, so the key order seen through allValues is
     * unspecified.
     */
    private final Map<String, String> values = new HashMap<String, String>();
    /**
     * Maps each key to the provider that answers it; getValue checks this map first, so a provider
     * shadows a stored value with the same key.
     */
    private final Map<String, ValueProvider> valueProviders = new HashMap<String, ValueProvider>();
    /**
     * Formats DYNAPP_LAST_SYNC to the second, in the default time zone, with no zone offset in the
     * text.
     */
    private final SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final Context context;

    private Environment(Context context) {
        // Registration uses the context passed in, while the field keeps the application context
        // so the singleton does not hold on to a shorter-lived context such as an activity.
        SyncComplete.register(context, this);
        this.context = context.getApplicationContext();
        // load reads this.context, so the assignment above must come first.
        load();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls do nothing,
     * even with a different context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new Environment(context);
        }
    }

    /**
     * Reruns load over the existing map: keys that load writes are overwritten, but keys added
     * only through setValue or setUserValue stay.
     */
    public synchronized void reload() {
        load();
    }

    public static Environment instance() {
        if (instance == null) {
            throw new RuntimeException("Environment has not been initialized");
        }
        return instance;
    }

    /**
     * Copies every key of the stored JSON object into the map through setValue, so persisted
     * values override built-in entries with the same key. A missing entry does nothing; if reading
     * fails part way, keys copied before the failure stay and the rest are skipped.
     */
    private void loadPersistedValues() {
        SharedPreferences preferences = context.getSharedPreferences(PERSISTED_ENVIRONMENT, Context.MODE_PRIVATE);
        try {
            String valuesStr = preferences.getString(VALUES, null);
            if (valuesStr != null) {
                JSONObject valuesJSON = new JSONObject(valuesStr);
                Iterator<String> keys = valuesJSON.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = valuesJSON.getString(key);
                    setValue(key, value);
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to load persisted values", ex);
        }
    }

    /**
     * Updates the map and then rewrites the whole stored JSON object. An empty or null value
     * removes the key from storage but is still put into the map. Unreadable stored JSON is
     * replaced by a fresh object, which drops the keys persisted earlier.
     */
    private synchronized void setPersistedValue(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            Log.w(TAG, "Can not persist value (" + value + ") with empty key");
            return;
        }
        setValue(key, value);
        SharedPreferences preferences = context.getSharedPreferences(PERSISTED_ENVIRONMENT, Context.MODE_PRIVATE);
        JSONObject values;
        try {
            values = new JSONObject(preferences.getString(VALUES, "{}"));
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to load values", ex);
            values = new JSONObject();
        }

        try {

            if (TextUtils.isEmpty(value)) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            SharedPreferences.Editor editor = preferences.edit().putString(VALUES, values.toString());
            // apply writes in the background and exists only from API 9 (Gingerbread); older
            // versions use the blocking commit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            } else {
                editor.commit();
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to persist values");
        }
    }

    /**
     * Counts the device as a tablet only when the resource supportTabletUI is true and the shorter
     * screen side, in dp, reaches UIUtil.LARGE_TABLET. Taking the minimum of width and height
     * gives the same answer in portrait and landscape.
     */
    public static boolean isTablet(Context context) {
        Point size = UI.getScreenSize(context);
        int widthDp = UI.pxToDp(context.getResources(), size.x);
        int heightDp = UI.pxToDp(context.getResources(), size.y);
        int dp = Math.min(widthDp, heightDp);
        return context.getResources().getBoolean(R.bool.supportTabletUI) && dp >= UIUtil.LARGE_TABLET;
    }

    private String getScreenSize() {
        return isTablet(context) ? "tablet" : "phone";
    }

    /**
     * Order matters: built-in facts first, then persisted values that can override any of them,
     * then providers that take precedence when reading.
     */
    private void load() {
        values.put(PLATFORM, StatsCollection.currentPlatform());
        values.put(DYNAPP_VERSION, "4.1.0");
        values.put(DEVICE_MODEL, Build.MODEL);
        values.put(DEVICE_MANUFACTURER, Build.MANUFACTURER);
        values.put(DEVICE_BRAND, Build.BRAND);
        // SDK level as text, e.g. API level 19 is stored as "19".
        values.put(OS_VERSION, "" + Build.VERSION.SDK_INT);
        values.put(APP_ID, context.getPackageName());
        try {
            // If the config cannot be read, none of the six config keys is written, so they stay
            // absent or keep the values from an earlier load.
            AppConfig appConfig = AppConfig.readAppConfig(context);
            values.put(DYNAPP_INSTALLATION_ID, appConfig.getInstallationId().getValue());
            values.put(DYNAPP_APPLICATION, appConfig.getApp());
            values.put(DYNAPP_GROUP, appConfig.getGroup());
            values.put(DYNAPP_USER, appConfig.getUser());
            values.put(DYNAPP_BASE_URL, appConfig.getBaseUrl());
            values.put(DYNAPP_CLEAR_CACHE_VERSION, appConfig.getForceBootstrap());
        } catch (IOException ex) {
            Log.e(TAG, "Could not load values for app config", ex);
        }
        values.put(DEVICE_TYPE, getScreenSize());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            values.put(APP_VERSION, info.versionName);
            values.put(APP_VERSION_CODE, "" + info.versionCode);
            // firstInstallTime and lastUpdateTime exist from API 9; they are formatted in the
            // default locale's date-time style, so the text differs between locales.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                values.put(APP_INSTALL_TIME, SimpleDateFormat.getDateTimeInstance().format(info.firstInstallTime));
                values.put(APP_UPDATE_TIME, SimpleDateFormat.getDateTimeInstance().format(info.lastUpdateTime));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Could not load app information", ex);
        }

        loadPersistedValues();
        // Registered last; each of its keys now answers getValue instead of the stored map.
        registerValueProvider(new LocaleValueProvider());
    }

    /**
     * A provider registered later for the same key replaces the earlier one.
     */
    private void registerValueProvider(ValueProvider valueProvider) {
        for (String key : valueProvider.keys()) {
            valueProviders.put(key, valueProvider);
        }
    }

    /**
     * A null key gives null. Provider keys are asked of their provider at call time, and every
     * other key gives the stored value, or null when absent.
     */
    public String getValue(String key) {
        if (key == null) {
            return null;
        } else if (valueProviders.containsKey(key)) {
            return valueProviders.get(key).getValue(key);
        } else {
            return values.get(key);
        }
    }

    /**
     * Stores the value under env_usr_ plus the key and returns that full key for later getValue
     * calls, e.g. "name" becomes "env_usr_name". The value is not persisted.
     */
    public String setUserValue(String key, String value) {
        String replacedKey = USER_PREFIX + key;
        values.put(replacedKey, value);
        return replacedKey;
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * Key view of the stored map only, so provider-only keys are missing; later changes to the map
     * show through the view.
     */
    public Set<String> allValues() {
        return values.keySet();
    }

    /**
     * Called after a sync; both values go to the map and to preferences, so they survive a
     * restart. The duration is stored as the decimal text of the long.
     */
    @Override
    public void syncCompleted(long duration) {
        setPersistedValue(DYNAPP_SYNC_DURATION, duration + "");
        setPersistedValue(DYNAPP_LAST_SYNC, ISO8601.format(new Date()));
    }
}
