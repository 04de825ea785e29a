package se.lanteno.dynapp.mediaplayer;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Defines a fetch job for a {@link FetchAsyncTask}
 */
public interface FetchAsyncJob {

    /**
     * Create a request that fetches an object
     *
     * @return the request
     */
    public HttpRequestBase createRequest();

    /**
     * Local file path the fetched body is written to.
     */
    public String getFilename();
}
