package se.lanteno.dynapp.mediaplayer;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import se.lanteno.dynapp.view.backend.Backend;

/**
 * Defines a fetch job for a {@link FetchAsyncTask} that uses a {@link Backend} to retrieve the data
 */
public class FetchBackendJob implements FetchAsyncJob {

    private final Backend backend;

    private final String path;

    private final String filename;

    private final Context context;

    /**
     * Instantiates a new job
     *
     * @param filename
     *            path to store fetched data
     * @param backend
     *            Backend implementation suitable for fetching the data
     * @param path
     *            path to the data
     * @param context
     *            used by backend
     */
    public FetchBackendJob(String filename, Backend backend, String path, Context context) {
        this.filename = filename;
        this.backend = backend;
        this.path = path;
        this.context = context;
    }

    @Override
    public HttpRequestBase createRequest() {
        // The backend supplies the URL and may change the request, for example headers, before it
        // is sent.
        HttpRequestBase request = new HttpGet(backend.getUrl(this.path));
        backend.preprocess(context, request);
        return request;
    }

    @Override
    public String getFilename() {
        return this.filename;
    }

}
