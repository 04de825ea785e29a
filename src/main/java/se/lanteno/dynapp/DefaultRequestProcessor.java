/*
 * Executes HTTP requests with the given client. Before each request it ensures that a
 * DefaultHttpClient has a proxy authentication handler that never reports an authentication
 * request, so proxy challenges are not answered with credentials.
 */
package se.lanteno.dynapp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractAuthenticationHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class DefaultRequestProcessor implements RequestProcessor
{
  @Override
  public HttpResponse processRequest( HttpClient client, HttpUriRequest request )
      throws IOException
  {
    proxyAuthenticationWorkAround( client );
    return client.execute( request );
  }

  private void proxyAuthenticationWorkAround( HttpClient client )
  {
    if( client instanceof DefaultHttpClient )
    {
      DefaultHttpClient defaultHttpClient = (DefaultHttpClient)client;
      // The handler is installed only when none is set, so an existing handler is kept.
      if( defaultHttpClient.getProxyAuthenticationHandler() == null )
      {
        defaultHttpClient.setProxyAuthenticationHandler( new AbstractAuthenticationHandler()
        {
          // Returning false makes the client treat proxy challenges as ordinary responses instead
          // of retrying with credentials.
          @Override
          public boolean isAuthenticationRequested( HttpResponse response,
              HttpContext context )
          {
            // We have no authentication
            return false;
          }

          @Override
          public Map<String, Header> getChallenges( HttpResponse response,
              HttpContext context ) throws MalformedChallengeException
          {
            // The map is empty because challenges are never consulted once authentication is
            // reported as not requested.
            return new HashMap<String, Header>();
          }
        } );
      }
    }
  }
}
