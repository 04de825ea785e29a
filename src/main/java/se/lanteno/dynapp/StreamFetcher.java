/*
 * Downloads a URL into a temporary cache file and serves it back as a stream. The constructor
 * prepares a GET with the framework version header and creates the file; fetch runs the request
 * through the supplied processor and copies the body into the file; getInputStream then opens the
 * file and close deletes it.
 */
package se.lanteno.dynapp;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import se.lanteno.dynapp.sync.SyncService;

public class StreamFetcher extends AbstractNetworkUser
{
	public final static String DOWNLOAD = "download";
	private final HttpGet request;
	private File tempFile;
	
	public StreamFetcher(Context context, String urlString) throws IOException
	{
		this.request = new HttpGet(urlString);
		SyncService.addFrameworkVersionHeader(request);
		// A null suffix gives the name a ".tmp" ending; the file is created here, so only close
		// removes it.
		tempFile = File.createTempFile(DOWNLOAD, null, context.getCacheDir());
	}
	
	public void addHeader(Header header) 
	{
		request.addHeader(header);
	}
	
	public void fetch(RequestProcessor processor) throws IOException
	{
		HttpResponse response = processor.processRequest(newClient(), request);
		int sc = response.getStatusLine().getStatusCode();
		// Any status other than 200 throws before the body is read, leaving the temp file empty.
		if(sc != HttpStatus.SC_OK)
		{
			throw new IOException("Failed to fetch resource, not 200 Ok: " + sc + " using url: " + request.getURI());
		}
		
		InputStream is = null;
		FileOutputStream os = null;
		try
		{
			is = response.getEntity().getContent();
			os = new FileOutputStream(tempFile);
			IO.copy(is, os);
		}
		finally
		{
			IO.closeQuietly(is);
			IO.closeQuietly(os);
		}
	}
	
	public InputStream getInputStream() throws IOException
	{
		if(tempFile != null)
		{
			return new FileInputStream(tempFile);
		}
		throw new IOException("Temp file is null");
	}
	
	public void close()
	{
		if(tempFile != null)
		{
			tempFile.delete();
		}
	}
}
