package se.lanteno.dynapp;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.signature.Signature;
import se.lanteno.dynapp.signature.SignatureInputStream;
import se.lanteno.dynapp.signature.SignatureVerificationException;

/**
 * Serves the data items bundled in the assets ({@link Bootstrap#DATADIR}), checked against the
 * signatures bundled with them (dynapp/signatures.json).
 */
public class AssetsDataProvider extends DataProvider
{
  public AssetsDataProvider( Context context )
  {
    super( context );
  }

  @Override
  public boolean available( String name )
  {
    try
    {
      IO.closeQuietly( context.getAssets().open( Bootstrap.DATADIR + "/" + name ) );
      return true;
    }
    catch( IOException e )
    {
      return false;
    }
  }

  @Override
  public InputStream getInputStream( String name ) throws IOException
  {
    Signature signature = getSignature( name );
    return new SignatureInputStream( context, context.getAssets().open( Bootstrap.DATADIR + "/" + name ), signature );
  }

  @Override
  public String getString( String name ) throws IOException
  {
    InputStream in = getInputStream( name );
    try
    {
      return new String( IO.toByteArray( in ), "UTF-8" );
    }
    finally
    {
      IO.closeQuietly( in );
    }
  }

  private Signature getSignature( String name ) throws IOException
  {
    InputStream in = context.getAssets().open( "dynapp/signatures.json" );
    try
    {
      String signature = new JSONObject( IO.toString( in ) ).optString( name, null );
      if( signature == null )
      {
        throw new SignatureVerificationException( "Signature missing for " + name );
      }
      return new Signature( Base64.decode( signature, Base64.DEFAULT ) );
    }
    catch( JSONException e )
    {
      throw new SignatureVerificationException( e );
    }
    finally
    {
      IO.closeQuietly( in );
    }
  }
}
