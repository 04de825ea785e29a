/*
 * Strategy that executes a request on a given client and returns the response, letting callers of
 * StreamFetcher control execution.
 */
package se.lanteno.dynapp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public interface RequestProcessor
{
	public HttpResponse processRequest(HttpClient client, HttpUriRequest request) throws IOException;
}
