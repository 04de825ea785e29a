/*
 * Seeds the app's local cache from bundled assets on first run, and again whenever the app config
 * carries a force-bootstrap token that differs from the one recorded after the last run. bootstrap
 * copies every file under dynapp/data and loads dynapp/signatures.json into the SignatureStore. It
 * then copies the manifest, layout and content defaults under dot-prefixed names and broadcasts
 * the copied data file names as a group change. Last, it records the current token in shared
 * preferences.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.local.LocalCache;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.sync.GroupChangeBroadcast;
import se.lanteno.dynapp.sync.Manifest;

public final class Bootstrap {
	public static final String DATADIR = "dynapp/data";
	public static final String FORCE_BOOTSTRAP = "forcebootstrap";
    private static final String LOG = Bootstrap.class.getSimpleName();
    private static final String TAG = Bootstrap.class.getSimpleName();

    public static void bootstrap(Context context) throws IOException {
		if(isCurrent(context)) {
			Log.d(LOG, "Assets up to date, bootstrap skipped.");
			return;
		}
		
		AssetManager assets = context.getAssets();
		String[] files = assets.list(DATADIR);
		for(String file : files) {
            Log.d(LOG, "Copy dynapp asset: " + file);
			InputStream is = assets.open(DATADIR + "/" + file);
			LocalCache.put(context, file, is);
		}
        // Unlike the optional files below, the signatures asset is required. A missing or
        // unreadable file throws out of bootstrap, and invalid JSON is rethrown as an IOException
        // with the parse error as its cause; both happen before the token is recorded.
        InputStream is = null;
        try {
            is = assets.open("dynapp/signatures.json");
            JSONObject signatures = new JSONObject(IO.toString(is));

            SignatureStore os = SignatureStore.getInstance(context);
            os.bootStrap(signatures);
            Log.d(LOG, "Updated signature store");
        } catch (JSONException e) {
            IOException ioe = new IOException("Failed to bootstrap signature store.");
            ioe.initCause(e);
            throw ioe;
        } finally {
            IO.closeQuietly(is);
        }

        // If a default manifest.json is provided in the assets
        // we'll copy it otherwise we'll create an empty manifest.
        try {
            InputStream manifestAsset = assets.open("dynapp/manifest.json");
            Log.i(LOG, "Manifest in asset is: " + manifestAsset);
            LocalCache.put(context, ".manifest.json", manifestAsset);
        } catch(IOException e) {
            Log.i(LOG, "No manifest.json in assets, creating empty instead.");
            try {
                // When no manifest is bundled, an empty serialized Manifest is written instead, so
                // a .manifest.json entry is still put into the cache. A failure here is only
                // logged.
                InputStream manifestAsset = new ByteArrayInputStream(new Manifest().serialize().getBytes("UTF-8"));
                LocalCache.put(context, ".manifest.json", manifestAsset);
            } catch (IOException e2) {
                Log.w(LOG, "Failed to create empty manifest.json.", e2);
            }
        }

        // Copy the default layout.json if the assets provide one.
        try {
            InputStream layoutAsset = assets.open("dynapp/layout.json");
            LocalCache.put(context, ".layout.json", layoutAsset);
        } catch(IOException e) {
            Log.i(LOG, "No default layout.json found in assets.");
        }

        // Copy the default content.json if the assets provide one.
        try {
            InputStream in = assets.open("dynapp/content.json");
            LocalCache.put(context, ".content.json", in);
        } catch(IOException e) {
            Log.i(LOG, "No default content.json found in assets.");
        }

		GroupChangeBroadcast.broadcast(context, files, new String[0]);
        // The token is recorded last, so a bootstrap that throws earlier leaves the previous token
        // in place and a forced bootstrap is retried on the next call.
        updateForceBootstrap(context);
	}

	public static File getDataDir(Context ctx) {
		File files = ctx.getFilesDir();
		File datadir = new File(files, DATADIR);
		// Creates the directory on every call if it is absent; the mkdirs result is not checked.
		datadir.mkdirs();
		return datadir;
	}
	
	/**
	 * The assets count as current when no forced bootstrap is pending and .manifest.json is
	 * readable in the data dir. If the app config cannot be read, the force check is skipped and
	 * only the manifest decides.
	 */
	protected static boolean isCurrent(Context context) {
        try {
            if (shouldForceBootstrap(context)) {
                Log.d(TAG, "Force bootstrap");
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read app config ignoring force bootstrap", e);
        }
		File manifestFile = new File(getDataDir(context), ".manifest.json");
		return manifestFile.canRead();
	}

    /**
     * Forces only when the config token is non-null and differs from the stored one. For example,
     * config token '2' against stored '1' forces, and once updateForceBootstrap stores '2' it no
     * longer does. With nothing stored yet, any non-null token forces.
     */
    private static boolean shouldForceBootstrap(Context ctx) throws IOException {
        AppConfig config = AppConfig.readAppConfig(ctx);
        String forceBootstrap = config.getForceBootstrap();
        return  forceBootstrap != null && !forceBootstrap.equals(lastForceBootstrap(ctx));

    }

    private static String lastForceBootstrap(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(FORCE_BOOTSTRAP, 0);
        return prefs.getString(FORCE_BOOTSTRAP, null);
    }
    private static void updateForceBootstrap(Context ctx) throws IOException {
        AppConfig config = AppConfig.readAppConfig(ctx);
        SharedPreferences.Editor prefs = ctx.getSharedPreferences(FORCE_BOOTSTRAP, 0).edit();
        prefs.putString(FORCE_BOOTSTRAP, config.getForceBootstrap());
        prefs.commit();
    }
}
