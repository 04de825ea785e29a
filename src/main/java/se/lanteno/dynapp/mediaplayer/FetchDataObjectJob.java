package se.lanteno.dynapp.mediaplayer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import se.lanteno.dynapp.AppConfig;

/**
 * Defines a fetch job for a {@link FetchAsyncTask} that gets a data object.
 */
public class FetchDataObjectJob implements FetchAsyncJob {

    private String filename;

    private String dataObjectPath;

    private AppConfig appConfig;

    /**
     * Instantiates a new job
     *
     * @param filename
     *            path to store fetched data
     * @param dataObjectPath
     *            path to the data object
     * @param appConfig
     *            AppConfig to get the proxy authorization needed for fetch
     */
    public FetchDataObjectJob(String filename, String dataObjectPath, AppConfig appConfig) {
        this.filename = filename;
        this.dataObjectPath = dataObjectPath;
        this.appConfig = appConfig;
    }

    @Override
    public HttpRequestBase createRequest() {
        // The URL comes from the app config and the proxy authorization header is added to every
        // request.
        String uri = this.appConfig.getEntityUrl(dataObjectPath);
        HttpGet request = new HttpGet(uri);
        request.addHeader(this.appConfig.getProxyAuth());
        return request;
    }

    @Override
    public String getFilename() {
        return this.filename;
    }

}
