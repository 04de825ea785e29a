package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * The app config: server URLs, credentials and the class names of the replaceable parts.
 * <p>
 * The built-in config is the properties file {@value #DYNAPP_PROPERTIES} in the assets. The
 * current config is the file of the same name in the files dir when it exists, else the built-in
 * one. Empty values read as null, which means "use the default".
 */
public class AppConfig {

    private static final String TAG = AppConfig.class.getSimpleName();

    public static final String DYNAPP_PROPERTIES = "dynapp.properties";
    private static final String PREFERENCES = "AppConfig";
    private static final String INSTALLATION_IDENTIFIER = "installationIdentifier";

    private static final List<AppConfigChangedListener> LISTENERS =
            new CopyOnWriteArrayList<AppConfigChangedListener>();
    /**
     * The config found by the last read; a read that finds another one tells the listeners.
     */
    private static Properties lastRead;

    private final Context context;
    private final Properties properties;

    /**
     * A config with no settings; enough for the installation identifier.
     */
    public AppConfig(Context context) {
        this(context, new Properties());
    }

    private AppConfig(Context context, Properties properties) {
        this.context = context.getApplicationContext();
        this.properties = properties;
    }

    /**
     * Reads the built-in config from the assets.
     */
    public static AppConfig readFromAssetsDynappProperties(Context context) throws IOException {
        return new AppConfig(context, load(context.getAssets().open(DYNAPP_PROPERTIES)));
    }

    /**
     * Reads the current config, telling the listeners when it differs from the one last read.
     */
    public static AppConfig readAppConfig(Context context) throws IOException {
        File file = new File(context.getFilesDir(), DYNAPP_PROPERTIES);
        Properties properties = load(file.exists()
                ? new FileInputStream(file) : context.getAssets().open(DYNAPP_PROPERTIES));
        boolean changed;
        synchronized (AppConfig.class) {
            changed = lastRead != null && !lastRead.equals(properties);
            lastRead = properties;
        }
        if (changed) {
            notifyListeners();
        }
        return new AppConfig(context, properties);
    }

    /**
     * Drops the current config, so the built-in one is used again, and tells the listeners.
     */
    public static void restoreBuiltInAppConfiguration(Context context) {
        new File(context.getFilesDir(), DYNAPP_PROPERTIES).delete();
        synchronized (AppConfig.class) {
            lastRead = null;
        }
        notifyListeners();
    }

    public static void registerAppConfigChangedListener(AppConfigChangedListener listener) {
        LISTENERS.add(listener);
    }

    private static void notifyListeners() {
        for (AppConfigChangedListener listener : LISTENERS) {
            listener.appConfigChanged();
        }
    }

    private static Properties load(InputStream in) throws IOException {
        try {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } finally {
            IO.closeQuietly(in);
        }
    }

    private String get(String key) {
        String value = properties.getProperty(key);
        return TextUtils.isEmpty(value) ? null : value.trim();
    }

    /**
     * A random UUID made on first use and kept for the life of the installation.
     */
    public String getInstallationIdentifier() {
        synchronized (AppConfig.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(INSTALLATION_IDENTIFIER, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(INSTALLATION_IDENTIFIER, id).commit();
            }
            return id;
        }
    }

    public Header getInstallationId() {
        return new BasicHeader("X-Dynapp-Installation-Id", getInstallationIdentifier());
    }

    public Header getBasicAuth() {
        return new BasicHeader("Authorization", basic());
    }

    public Header getProxyAuth() {
        return new BasicHeader("Proxy-Authorization", basic());
    }

    private String basic() {
        String credentials = getUser() + ":" + get("password");
        return "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * The processor named by "processor", else a {@link DefaultRequestProcessor}.
     */
    public RequestProcessor getProcessor() {
        String className = get("processor");
        if (className != null) {
            try {
                return (RequestProcessor) Class.forName(className).newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Could not create request processor " + className, e);
            }
        }
        return new DefaultRequestProcessor();
    }

    public String getBaseUrl() {
        return get("baseurl");
    }

    public String getApp() {
        return get("app");
    }

    public String getGroup() {
        return get("group");
    }

    public String getUser() {
        return get("user");
    }

    public String getForceBootstrap() {
        return get("forcebootstrap");
    }

    /**
     * Where crash reports go (ACRA's form address, each report PUT below it), or null.
     */
    public String getCrashReportUrl() {
        return get("crashreporturl");
    }

    public String getAppUrl() {
        return getBaseUrl() + "/apps/" + getApp();
    }

    /**
     * @param encodedItemName URL-encoded data item name; "" gives the manifest
     */
    public String getDataUrl(String encodedItemName) {
        return getAppUrl() + "/groups/" + getGroup() + "/data/" + encodedItemName;
    }

    /**
     * @param path path below the content bundle URL, or null for the bundle itself
     */
    public String getContentUrl(String path) {
        String url = getAppUrl() + "/groups/" + getGroup() + "/content";
        return path != null ? url + "/" + path : url;
    }

    public String getEntityUrl(String path) {
        return getAppUrl() + "/entities/" + path;
    }

    public String getStatisticsUrl() {
        return getAppUrl() + "/statistics";
    }

    public String getActionhandler() {
        return get("actionhandler");
    }

    public String getUibuilder() {
        return get("uibuilder");
    }

    public String getCellbuilder() {
        return get("cellbuilder");
    }

    public String getComponentprovider() {
        return get("componentprovider");
    }

    public String getViewBinderProvider() {
        return get("viewbinderprovider");
    }

    public String getPersistencrypted() {
        return get("persistencrypted");
    }

    public String getActivity() {
        return get("activity");
    }

    public String getContentProvider(String providerName) {
        return get("contentprovider." + providerName);
    }

    public String getDocumentStore(String contextName) {
        return get("documentstore." + contextName);
    }
}
