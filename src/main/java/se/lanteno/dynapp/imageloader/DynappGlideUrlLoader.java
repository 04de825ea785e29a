package se.lanteno.dynapp.imageloader;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.InputStream;

import org.apache.http.client.HttpClient;

import se.lanteno.dynapp.RequestProcessor;

/**
 * Glide model loader that gives each DynappUrl a fetcher sharing one client and processor. Width
 * and height are not used, because the download is the same at any size.
 */
public class DynappGlideUrlLoader implements ModelLoader<DynappUrl, InputStream> {

    private HttpClient httpClient;
    private final RequestProcessor processor;
    private Context context;

    /**
     * Constructor for a DynappGlideUrlLoader.
     * @param context Android context.
     * @param processor Used to apply extra configurations to the request.
     * @param httpClient Http client for downloads.
     */
    public DynappGlideUrlLoader(Context context, RequestProcessor processor, HttpClient httpClient) {
        this.httpClient = httpClient;
        this.processor = processor;
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(DynappUrl model, int width, int height) {
        return new RequestProcessorDataFetcher(context, processor, httpClient, model);
    }
}
