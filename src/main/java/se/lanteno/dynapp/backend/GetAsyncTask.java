/*
 * Builds a plain GET request for the URL it is given, filling the request hook of BaseAsyncTask.
 * All six constructor arguments go unchanged to the base class.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;

import org.apache.http.client.methods.HttpRequestBase;

import se.lanteno.dynapp.RequestProcessor;
import se.lanteno.dynapp.view.backend.Backend;
import se.lanteno.dynapp.view.backend.ReturnType;

/**
 * Task to GET data from an URL.
 *
 */
public class GetAsyncTask extends BaseAsyncTask {

    public GetAsyncTask(Context context, RequestProcessor requestProcessor, Backend backend, String localUrl, String broadcastIntentFilter, ReturnType returnType) {
        super(context, requestProcessor, backend, localUrl, broadcastIntentFilter, returnType);
    }

    @Override
    protected HttpRequestBase createRequest(String url, String jsonBody) {
        // The JSON body argument is not used, so a body passed for this task is dropped.
        return BackendHelper.createGetRequest(url);
    }
}
