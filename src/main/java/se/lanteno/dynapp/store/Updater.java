package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.RequestProcessor;
import se.lanteno.dynapp.util.TextUtil;

/**
 * The update query helper. Utility class which sits on top of a DynApp configuration and is used to run the discrete steps
 * required to query a remote location and upload the response into the data store.
 */
public class Updater {

    private static final String TAG = Updater.class.getName();

    /**
     * Initiate the transfer and storage as defined by the store configuration.
     * @param appConfig
     *            the appConfig to use as a template for action.
     * @param client
     *            the base http client to use for communication with the server.
     * @throws IOException
     *             signals a failure if this process fails.
     */
    protected static void update(Context ctx, AppConfig appConfig,
            DefaultHttpClient client, StoreConfiguration store)
            throws IOException {
        try {
            // Clearing first keeps a leftover file from an earlier failed run from being read as
            // this download.
            store.deleteUpdatesFile(ctx); //Delete any downloaded file to prevent that one is already present when starting the download.
            downloadUpdate(ctx, appConfig, client, store);
            DocumentStoreProvider.getInstance(ctx).getDocumentStore(store.getName()).update(store);
        } catch (Exception e) {
            // Every failure, including HTTP or JSON errors, is wrapped as an IOException; the
            // cause chain skips e itself and starts at e's own cause.
            IOException j = new IOException(e.getMessage());
            j.initCause(e.getCause());
            throw j;
        } finally {
            // The downloaded file is removed whether the import worked or not.
            store.deleteUpdatesFile(ctx);
        }
    }

    private static void downloadUpdate(Context ctx, AppConfig appConfig, DefaultHttpClient client,
            StoreConfiguration store) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        long t = System.currentTimeMillis();
        RequestProcessor processor = appConfig.getProcessor();
        try {
            HttpResponse response = processor.processRequest(client, store.createRequest(ctx, appConfig));
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 is accepted, so any other status, 304 included, ends the update before a
            // file is written.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("Update request failed, status code %s",
                        statusCode));
            }
            String remoteReadableSize = TextUtil.readableSize(
                    response.getEntity().getContentLength());
            Log.d(TAG, "Downloading update for " + store + ": " + remoteReadableSize);
            in = response.getEntity().getContent();
            out = new FileOutputStream(store.getUpdatesFile(ctx));
            IO.copy(in, out);
        } finally {
            // Both streams are closed even when the request or copy fails, and the elapsed time is
            // logged either way.
            IO.closeQuietly(in);
            IO.closeQuietly(out);
            Log.d(TAG, String.format("Update (" + store + ") request took %s ms.",
                    System.currentTimeMillis() - t));
        }
    }
}
