package se.lanteno.dynapp.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.AppConfigChangedListener;
import se.lanteno.dynapp.RequestProcessor;

/**
 * Process-wide image loader that registers the DynappUrl loader with Glide and keeps the proxy
 * header in step with the app config.
 */
public class UrlImageLoader implements AppConfigChangedListener {

    private static final String TAG = UrlImageLoader.class.getSimpleName();

    private static UrlImageLoader instance;
    private static final Object LOCK = new Object();
    private Context context;
    private Header proxyHeader;

    /**
     * Double-checked creation. Only the first caller's context is used, and only its application
     * context is kept, so no activity is held.
     */
    public static UrlImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new UrlImageLoader(context);
                }
            }
        }
        return instance;
    }

    private UrlImageLoader(Context context) {
        this.context = context.getApplicationContext();

        try {
            RequestProcessor requestProcessor = AppConfig.readAppConfig(this.context).getProcessor();
            Glide.get(this.context).register(DynappUrl.class, InputStream.class,
                    new DynappGlideUrlLoaderFactory(requestProcessor));
            readProxyHeader(context);
            AppConfig.registerAppConfigChangedListener(this);
        } catch (IOException e) {
            Log.e(TAG, "Could not read Appconfig, url images can not be loaded", e);
        }
    }

    /**
     * Only the proxy header is refreshed on a config change. The processor given to the factory
     * stays as it was at construction.
     */
    @Override
    public void appConfigChanged() {
        readProxyHeader(context);
    }

    private void readProxyHeader(Context context) {
        try {
            AppConfig appConfig = AppConfig.readAppConfig(context);
            proxyHeader = appConfig.getProxyAuth();
        } catch (IOException e) {
            Log.e(TAG, "Could not read Appconfig, url images "
                    + "from dataobjects can not be loaded", e);
        }
    }

    /**
     * Loads an url-image into an ImageView, without extra headers and with a possible placeholder.
     * The image can not be loaded from dataobjects, to do that use the loadDataObjectImage method.
     *
     * @param context Current context.
     * @param url Image url.
     * @param imageView The imageview in which the image should be added.
     * @param placeholder (optional) The placeholder-image that should be added before the url-image
     * is loaded. Use null if you do not want a placeholder.
     * @param requestConfig (optional) The request configuration.
     */
    public void loadImage(Context context, String url, ImageView imageView, Drawable placeholder, JSONObject requestConfig) {
        // Empty headers mean no proxy authorization is sent for this URL.
        DynappUrl dynappUrl = new DynappUrl(url, new LazyHeaders.Builder().build(), requestConfig);
        loadIntoView(context, imageView, placeholder, dynappUrl);
    }

    /**
     * Loads an url-image into an ImageView, with stored proxy-header and a possible placeholder.
     * The image has to be retrieved from dataobjects.
     *
     * @param context Current context.
     * @param url Image url.
     * @param imageView The imageview in which the image should be added.
     * @param placeholder (optional) Placeholder-image that should be added before the url-image
     * is loaded. Use null if you do not want a placeholder.
     * @param requestConfig (optional) The request configuration.
     */
    public void loadDataObjectImage(Context context, String url, ImageView imageView,
                                    Drawable placeholder, JSONObject requestConfig) {
        // Without a proxy header nothing is loaded, and the placeholder is not shown either.
        if (proxyHeader != null) {
            LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
            headersBuilder.addHeader(proxyHeader.getName(), proxyHeader.getValue());
            DynappUrl dynappUrl = new DynappUrl(url, headersBuilder.build(), requestConfig);
            loadIntoView(context, imageView, placeholder, dynappUrl);
        }
    }

    private void loadIntoView(Context context, ImageView imageView, Drawable placeholder, DynappUrl dynappUrl) {
        DrawableTypeRequest<DynappUrl> glideRequest = Glide.with(context).from(DynappUrl.class);
        if (placeholder != null) {
            glideRequest.placeholder(placeholder);
        }
        glideRequest.load(dynappUrl);
        // The custom target stores the request outside the view tag.
        glideRequest.into(new DynAppViewTarget(imageView));
    }
}
