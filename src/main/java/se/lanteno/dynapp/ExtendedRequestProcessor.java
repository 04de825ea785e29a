/*
 * Extends RequestProcessor with a call that runs a request using a given HTTP client, context and
 * JSON options, and returns the raw HTTP response or throws IOException.
 */
package se.lanteno.dynapp;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public interface ExtendedRequestProcessor extends RequestProcessor {

    HttpResponse processRequestExtended(HttpClient client, HttpUriRequest request, Context context, JSONObject options) throws IOException;
}
