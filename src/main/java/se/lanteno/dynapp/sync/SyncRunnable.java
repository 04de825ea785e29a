/*
 * Downloads one data item on a pool thread and, on a 200 response, writes its body into a shared
 * TransactionCache, stores its signature and reports the item to a listener.
 * SyncService.downloadTransaction creates one of these per changed item and commits the cache and
 * the signature transaction only after the whole pool has ended; this class commits nothing
 * itself. Failures are only logged, so a failed item never reaches the listener and is left out of
 * the caller's list of updated items.
 */
package se.lanteno.dynapp.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.RequestProcessor;
import se.lanteno.dynapp.local.TransactionCache;
import se.lanteno.dynapp.signature.SignatureStore;

/**
 * Handles fetching a dataitem in another thread.
 */
public class SyncRunnable implements Runnable {

    private static final String TAG = SyncRunnable.class.getSimpleName();

    /**
     * Each runnable gets its own client, so the pool threads never share one client instance.
     */
    private final DefaultHttpClient client = new DefaultHttpClient();

    private Context context;
    private OnDataItemUpdateListener dataItemUpdateListener;
    private DataItem item;
    private TransactionCache cache;
    private final AppConfig config;

    /**
     * Constructor
     *
     * @param context the current context
     * @param dataItemUpdateListener the listener to update about DataItem:s that was updated
     * @param item the item to fetch
     * @param cache the cache to store the fetched data item in
     * @param config the current AppConfig
     */
    public SyncRunnable(Context context, OnDataItemUpdateListener dataItemUpdateListener, DataItem item, TransactionCache cache, AppConfig config) {
        this.context = context;
        this.dataItemUpdateListener = dataItemUpdateListener;
        this.item = item;
        this.cache = cache;
        this.config = config;
    }

    @Override
    public void run() {

        try {
            // The name is URL-encoded as UTF-8 before the config builds the URL, so reserved
            // characters in item names are escaped into a single path segment.
            String url = config.getDataUrl(URLEncoder.encode(item.getName(), "UTF-8"));
            HttpGet get = new HttpGet(url);
            SyncService.addFrameworkVersionHeader(get);
            get.addHeader(config.getBasicAuth());
            get.addHeader(config.getInstallationId());

            // The request goes through the configured processor rather than straight to the
            // client, which lets the config decide how it is executed.
            RequestProcessor requestProcessor = config.getProcessor();
            HttpResponse response = requestProcessor.processRequest(
                    client,
                    get
            );

            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success; any other status is logged and nothing is stored or
            // reported.
            if (statusCode == HttpStatus.SC_OK) {
                Header etagHeader = response.getFirstHeader("Etag");
                if (etagHeader != null && (!TextUtils.isEmpty(etagHeader.getValue()))) {
                    // Quotes are stripped, so a header value of "abc" wrapped in double quotes
                    // becomes abc, the bare form that later goes into the local manifest through
                    // the listener.
                    String etag = etagHeader.getValue().replace("\"", "");
                    item.setEtag(etag);
                }

                InputStream is = null;
                try {
                    is = response.getEntity().getContent();
                    cache.put(item.getName(), is);
                } finally {
                    // The stream is closed even when cache.put throws.
                    IO.closeQuietly(is);
                }

                // When the X-Content-Signature header is absent this is null, and null is stored
                // as the item's signature.
                String signature = SyncService.getSignature(response);
                SignatureStore.getInstance(context).setSignature(item.getName(), signature);
                // The listener runs last, after the cache and signature writes, and on this pool
                // thread; SyncService's implementation is synchronized for that reason.
                dataItemUpdateListener.onDataItemUpdate(item);
            } else {
                Log.e(TAG, "Failed to fetch data " + item + ", got response code " + statusCode);
            }

        } catch (IOException e) {
            Log.e(TAG, "Failed fetch data item: " + item.getName());
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException can come from HttpGet when the built URL is not a valid
            // URI; the item is skipped like an I/O failure.
            Log.e(TAG, "Failed to fetch data item (IllegalArgument): " + item.getName());
        }
    }
}
