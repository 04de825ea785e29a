package se.lanteno.dynapp;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base of classes that make HTTP requests with a client of their own.
 */
public abstract class AbstractNetworkUser
{
	protected HttpClient newClient()
	{
		return new DefaultHttpClient();
	}
}
