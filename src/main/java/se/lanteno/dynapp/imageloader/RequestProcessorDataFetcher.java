/*
 * Glide data fetcher that downloads a DynappUrl through the configured RequestProcessor with an
 * Apache HttpClient. loadData copies the URL's headers onto a GET request and uses the extended
 * processor call only when the processor supports it and the URL carries a request configuration.
 * It returns the body stream of a 200 response, and any other outcome throws IOException. The
 * returned stream is kept so cleanup can close it after Glide has read it.
 */
package se.lanteno.dynapp.imageloader;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

import se.lanteno.dynapp.ExtendedRequestProcessor;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.RequestProcessor;

public class RequestProcessorDataFetcher implements DataFetcher<InputStream> {

    private final static String TAG = RequestProcessorDataFetcher.class.getSimpleName();

    private final Context context;
    private HttpClient httpClient;
    private DynappUrl dynappUrl;
    private String id;
    private RequestProcessor processor;
    private InputStream stream;

    /**
     * Creates a dataFetcher that download the image or text from an URL.
     *
     * @param context The android context to be used.
     * @param processor The request processor.
     * @param httpClient The http client where the URL is downloaded from.
     * @param dynappUrl The DynApp Url where the data is downloaded from.
     */
    public RequestProcessorDataFetcher(Context context, RequestProcessor processor,
            HttpClient httpClient, DynappUrl dynappUrl) {
        this.httpClient = httpClient;
        this.dynappUrl = dynappUrl;
        this.processor = processor;
        this.context = context;
        // The id is the URL string alone, so two requests that differ only in headers or
        // configuration share it.
        id = dynappUrl.toStringUrl();
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        HttpGet httpGet = new HttpGet(dynappUrl.toStringUrl());
        Set<Map.Entry<String, String>> headerset =  dynappUrl.getHeaders().entrySet();
        for (Map.Entry<String, String> header : headerset) {
            httpGet.setHeader(new BasicHeader(header.getKey(), header.getValue()));
        }

        HttpResponse response;
        if ((processor instanceof ExtendedRequestProcessor)
                && dynappUrl.getRequestConfiguration() != null) {
            ExtendedRequestProcessor extendedRequestProcessor =
                    (ExtendedRequestProcessor)processor;
            response = extendedRequestProcessor.processRequestExtended(httpClient, httpGet, context,
                    dynappUrl.getRequestConfiguration());
        } else {
            response = processor.processRequest(httpClient, httpGet);
        }
        // A null response or any status other than 200, including other 2xx codes, is treated as a
        // failure.
        if (response != null) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                stream = response.getEntity().getContent();
                return stream;
            }
        }
        if (response != null) {
            // Reads out the body of an unusable response so its connection can return to the
            // shared manager before the exception is thrown.
            response.getEntity().consumeContent();
        }
        throw new IOException("Could not load: " + dynappUrl.toStringUrl()
                + " (" + (response != null ? response.getStatusLine().getReasonPhrase() : "no response") + ")");
    }

    @Override
    public void cleanup() {
        IO.closeQuietly(stream);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void cancel() {
    }
}
