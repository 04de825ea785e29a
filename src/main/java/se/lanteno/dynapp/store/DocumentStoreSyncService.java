package se.lanteno.dynapp.store;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.Localization;

/**
 * Synchronizes document stores by:
 * <ol>
 *  <li>Retrieving a <i>root.json</i> file in the bundle</li>
 *  <li>Checking if a <i>documentstore</i> property exists</li>
 *  <li>The documentstore property tells us where a separate configuration file resides</li>
 *  <li>If so: open it to find out which stores exist</li>
 *  </ol>
 * <p>
 * The document store identified by the following <i>properties</i> will be synchronized:
 * <dl>
 * 	<dt>name</dt>
 *  <dd>Provides the store name</dd>
 *  <dt>url</dt>
 *  <dd>Provides the url to sync the store from</dd>
 *  <dt>locale (optional)</dt>
 *  <dd>Provides the stores locale</dd>
 *  <dt>sync</dt>
 *  <dd>Tells what to sync and when</dd>
 *  <dt>authtype (optional)</dt>
 *  <dd>Default is 'none'.</dd>
 *  </dl>
 */
public class DocumentStoreSyncService extends IntentService {
	
	private static final String TAG = DocumentStoreSyncService.class.getName();
	private final DefaultHttpClient client = new DefaultHttpClient();

    public DocumentStoreSyncService() {
        super(TAG);
    }	
	
    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    @Override
	protected void onHandleIntent(Intent intent) {	
    	try {
    		Localization.init(this);
    		DocumentStoreConfiguration configuration = DocumentStoreConfiguration.getConfiguration(new DataProvider(this));
    		AppConfig config = AppConfig.readAppConfig(this);
    		for (StoreConfiguration store : configuration.getStores()) {
    			try {
    				// Stores with LOCALE sync are synced only for the current language; all other
    				// sync modes sync every time.
    				if (store.getSync() == Sync.LOCALE && !configuration.isCurrentLocale(store)) {
    					Log.d(TAG, "Skipping " + store + " as it is not the current locale");
    				} else {
    					Log.d(TAG, "Syncing store: "+store);
    					Updater.update(this, config, client, store);
    				}
    			} catch (IOException e) {
    				Log.e(TAG, "Failed to sync store: "+ store, e);
    			}
    		} 
    	} catch (NoConfigurationException e) {
    		// No configuration means no sync
    	} catch (IOException e) {
    		Log.e(TAG, "Failed to parse configuration", e);
    	} catch (JSONException e) {
    		Log.e(TAG, "Invalid configuration", e);
    	}
	}
}
