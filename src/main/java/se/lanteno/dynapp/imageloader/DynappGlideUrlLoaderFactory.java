/*
 * Supplies Glide with loaders for DynappUrl models that all share one thread-safe Apache
 * connection manager registered for http on port 80 and https on port 443. Each build call wraps a
 * new DefaultHttpClient over that shared manager in a DynappGlideUrlLoader together with the
 * request processor. teardown shuts the manager down, after which clients built from it can no
 * longer open connections.
 */
package se.lanteno.dynapp.imageloader;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

import se.lanteno.dynapp.RequestProcessor;

public class DynappGlideUrlLoaderFactory implements ModelLoaderFactory<DynappUrl, InputStream> {

    private final ClientConnectionManager connectionManager;
    private RequestProcessor requestProcessor;

    /**
     * Creates a DyNappGlideUrlLoader with a http-connection manager for simultaneous usage.
     * @param requestProcessor Used to apply extra configurations to the request.
     */
    public DynappGlideUrlLoaderFactory(RequestProcessor requestProcessor) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // A thread-safe manager is needed because Glide runs its fetches on several threads at
        // once through these clients.
        connectionManager = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
        this.requestProcessor = requestProcessor;
    }

    @Override
    public ModelLoader<DynappUrl, InputStream> build(Context context,
            GenericLoaderFactory factories) {
        // The client holds no pooled connections of its own; they live in the shared manager, so a
        // new client per loader is cheap.
        HttpClient httpClient = new DefaultHttpClient(connectionManager, new BasicHttpParams());
        return new DynappGlideUrlLoader(context, requestProcessor, httpClient);
    }

    @Override
    public void teardown() {
        connectionManager.shutdown();
    }
}
