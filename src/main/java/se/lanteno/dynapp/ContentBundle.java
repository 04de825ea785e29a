/*
 * Reads the content data item through DataProvider and parses its "contents" array into a
 * name-to-value map. Only entries with no locale, or whose locale equals the requested language,
 * are kept; get then looks names up in that map.
 */
package se.lanteno.dynapp;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to content bundles. Only the entries without a locale or
 * matching the given language are used.
 */
public class ContentBundle
{
  private final Map<String, String> content;

  private ContentBundle( Map<String, String> content )
  {
    this.content = content;
  }

  public static ContentBundle init( Context context, String language ) throws IOException
  {
    DataProvider dataProvider = new DataProvider( context );
    String data = dataProvider.getString( DataProvider.CONTENT );
    Map<String, String> content = new HashMap<String, String>();
    try
    {
      JSONObject contentObj = new JSONObject( data );
      JSONArray contents = contentObj.getJSONArray( "contents" );
      for( int i = 0; i < contents.length(); i++ )
      {
        JSONObject c = contents.getJSONObject( i );
        String locale = c.optString( "locale", null );
        // An entry whose locale is the literal string "null" is treated like one with no locale,
        // so it applies to every language.
        if( "null".equals( locale ) )
          locale = null;
        if( locale == null || locale.equals( language ) )
        {
          // Entries sharing a name overwrite each other in array order, so whichever matching
          // entry comes last wins.
          content.put( c.getString( "name" ), c.getString( "value" ) );
        }
      }
      ContentBundle bundle = new ContentBundle( content );
      return bundle;
    }
    catch( JSONException e )
    {
      // JSON parse failures surface as an IOException, with the JSON error kept as its cause.
      throw (IOException)new IOException().initCause( e );
    }
  }

  public String get( String name )
  {
    String value = content.get( name );
    // A stored value of the literal string "null" is returned as null, the same as a name that is
    // not present.
    if( "null".equals( value ) )
      value = null;
    return value;
  }

}
