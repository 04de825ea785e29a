/*
 * GlideUrl that can also carry a JSON request configuration for RequestProcessorDataFetcher. Only
 * the three-argument constructor sets it; every other constructor leaves it null, which makes the
 * fetcher fall back to the plain processor call.
 */
package se.lanteno.dynapp.imageloader;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

import java.net.URL;

import org.json.JSONObject;

public class DynappUrl extends GlideUrl {

    private JSONObject requestConfiguration;

    public DynappUrl(URL url) {
        super(url);
    }

    public DynappUrl(String url) {
        super(url);
    }

    public DynappUrl(URL url, Headers headers) {
        super(url, headers);
    }

    public DynappUrl(String url, Headers headers) {
        super(url, headers);
    }

    public DynappUrl(String url, Headers headers, JSONObject requestConfiguration) {
        super(url, headers);
        this.requestConfiguration = requestConfiguration;
    }

    public JSONObject getRequestConfiguration() {
        return requestConfiguration;
    }
}
