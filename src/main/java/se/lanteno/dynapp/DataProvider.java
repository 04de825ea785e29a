package se.lanteno.dynapp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import se.lanteno.dynapp.local.LocalCache;
import se.lanteno.dynapp.signature.Signature;
import se.lanteno.dynapp.signature.SignatureInputStream;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.signature.SignatureVerificationException;
import se.lanteno.dynapp.signature.SignatureVerifier;
import se.lanteno.dynapp.sync.GroupChangeBroadcast;
import se.lanteno.dynapp.sync.Manifest;

/**
 * Provides access to data that come from the server, such as profiles and
 * content bundles.
 * <p>
 * When the provider is created with a group, resources accessed through it are
 * registered for change notifications in that group.
 */
public class DataProvider
{
  public static final String CONTENT = ".content.json";
  public static final String LAYOUT = ".layout.json";
  protected final Context context;
  private final String group;
  private Manifest manifest;
  private static final String LOG = DataProvider.class.getSimpleName();
  private boolean useHighResVersions = false;
  private static final int HIGH_DENSITY_LOWER_BOUNDARY = 200;
  /**
   * Stays null if it could not be created, and then getString fails for every item.
   */
  private SignatureVerifier signatureVerifier;

  public DataProvider( Context context )
  {
    this.context = context;
    this.group = null;
    useHighResVersions = shouldUseHighResVersions(context);
    createSignatureVerifier(context);
  }

  public DataProvider(Context context, String group)
  {
    this.context = context;
    this.group = group;
    useHighResVersions = shouldUseHighResVersions(context);
    createSignatureVerifier(context);
  }

  private void createSignatureVerifier( Context context )
  {
    try {
      this.signatureVerifier = new SignatureVerifier(context);
    } catch (IOException e) {
      Log.e(LOG, "Failed to create signature verifier", e);
    } catch (GeneralSecurityException e) {
      Log.e(LOG, "Failed to create signature verifier", e);
    }
  }

  public boolean available(String name)
  {
    return LocalCache.available( context, name );
  }

  /**
   * On high-density screens, the item is swapped for the highest-resolution version LocalCache
   * finds. The stream checks the data against the stored signature of that resolved name.
   */
  public InputStream getInputStream(String name) throws IOException
  {
    if(useHighResVersions) name = LocalCache.resolveHighestResolution(context, name);
    listenFor( name );
    InputStream in = LocalCache.get( context, name, false );
    Signature signature = SignatureStore.getInstance(context).getSignature(name);
    return new SignatureInputStream(context, in, signature);
  }

  /**
   * @param name Name of file
   * @return Scale factor / imageSize factor for the specified resource. 2x for
   * files with 2x version, 1 for other files
   */
  public int scaleFactor(String name)
  {
    int lastDotIx = name.lastIndexOf(".");
    if(lastDotIx>0)
    {
      String fileExt = name.substring(lastDotIx+1).toLowerCase();
      if( ("jpg".equals(fileExt)||"png".equals(fileExt)) )
      {
        String fileName200Percent = name.substring(0,lastDotIx) + "@2x" + name.substring(lastDotIx);
        if( available(fileName200Percent))
        {
          return 2;
        }
      }
    }
    return 1;
  }

  /**
   * Verifies and returns the specified data item as a string. It also listens
   * for changes to that item.
   *
   * @param name
   *          Name of the data item to fetch
   * @return The data item contents as a string
   * @throws IOException
   *           if the item cannot be fetched or the signature fails
   * @see #listenFor(String)
   */
  public String getString( String name ) throws IOException
  {
    InputStream in = null;
    try
    {
      in = LocalCache.get(context, name, false);

      byte[] data = IO.toByteArray( in );
      Signature signature = SignatureStore.getInstance(context).getSignature(name);

      // A signature that does not match forces a new sync of the item before the failure is passed
      // on, so a later call can succeed.
      try {
        signatureVerifier.verify(data, signature);
      } catch (SignatureVerificationException e){
        //Sync again
        SyncStart.forceSyncNow(context, name);
        throw e;
      }


      String text = new String( data, "UTF-8" );
      // Registers for changes only after the data has been verified and decoded.
      listenFor( name );
      return text;
    }
    catch(Exception e)
    {
      // Every failure, including a null verifier or a bad signature, comes out as IOException with
      // the cause attached.
      throw (IOException)new IOException( "Failed to access " + name ).initCause( e );
    }
    finally
    {
      IO.closeQuietly( in );
    }
  }

  /**
   * Returns the specified data item as a string, without verifying its
   * signature.
   *
   * @param name
   *          Name of the data item to fetch
   * @return The data item contents as a string
   * @throws IOException
   *           if the item cannot be fetched
   */
  public String getUnverifiedString( String name ) throws IOException
  {
    InputStream in = null;
    try
    {
      in = LocalCache.get( context, name, false );
      return IO.toString( in );
    }
    finally
    {
      IO.closeQuietly( in );
    }
  }

  /**
   * Attempts to get the path of a certain data item. Note that depending on the
   * location of the file, it may not be possible to read or write it directly.
   *
   * @param name  Name of the data item to get the path of
   * @return A file object that represents the data location on the file system.
   * @throws IOException if the path cannot be determined or is not readable
   */
  public File getPath( String name ) throws IOException
  {
    // The name is resolved under the app's data directory. An unreadable file throws
    // FileNotFoundException and no listener is registered.
    File f = new File( Bootstrap.getDataDir( context ), name );
    if( ! f.canRead() )
    {
      throw new FileNotFoundException( f.toString() );
    }
    listenFor( name );
    return f;
  }

  /**
   * Attempts to get the URI of a certain data item.
   *
   * @param name Name of the data item to get the path of
   * @return A URI object that represents the data location on the file system.
   * @throws IOException if the path cannot be determined or is not readable
   */
  public Uri getUri(String name) throws IOException
  {
    if(useHighResVersions) name = LocalCache.resolveHighestResolution(context, name);
    File f = getPath(name);
    return Uri.parse("file://"+f.toString());
  }

  /**
   * Fetches the ETag for a resource listed in the manifest. This method does
   * <em>not</em> check if the item is available locally.
   *
   * @param name
   *          Name of the resource for which the ETag is requested
   * @return The ETag for the resource, as listed in the manifest
   * @throws IOException
   *           If the manifest could not be retrieved
   */
  public String getEtag( String name ) throws IOException
  {
    // The manifest is loaded once, without signature checking, and kept for the life of this
    // provider.
    if( manifest == null )
    {
      manifest = new Manifest();
      manifest.populateIndex(getUnverifiedString(".manifest.json"));
    }
    return manifest.getEtag( name );
  }

  /**
   * Reports all file changes in a group to the specified listener.
   *
   * @param context
   *          Current context, typically an activity or service
   * @param reporter
   *          Object to report changes to
   * @param name
   *          Name of the resource group to listen for changes to
   *
   */
  public static void register( Context context, OnGroupChanged reporter,
      String name )
  {
    GroupChangeBroadcast.register( context, reporter, name );
  }

  /**
   * Stop listening for file changes in the specified group.
   * @see #register(Context, OnGroupChanged, String)
   *
   * @param context
   *          Context in which to stop listening
   * @param name
   *          Name of the resource group to stop listening for
   */
  public static void remove( Context context, String name )
  {
    GroupChangeBroadcast.remove( context, name );
  }

  /**
   * Listen for changes to a file in a certain group.
   *
   * @param context
   *          Current context
   * @param group
   *          Name of the group the item belongs to
   * @param name
   *          Name of the item to listen for
   */
  public static void listenFor( Context context, String group, String name )
  {
    GroupChangeBroadcast.listenFor( context, group, name );
  }

  /**
   * Only providers created with a group register listeners, and only for items that are available
   * locally.
   */
  private void listenFor( String name )
  {
    if(group!=null)
    {
      if(available(name))
      {
        GroupChangeBroadcast.listenFor( context, group, name );
      }
    }
  }

  private boolean shouldUseHighResVersions(Context context)
  {
    // High-resolution versions are used only from ICE_CREAM_SANDWICH onward, on screens of 200 dpi
    // or more.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? false : hasHighResScreen(context);
  }

  private boolean hasHighResScreen(Context context)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(metrics);
    return metrics.densityDpi >= HIGH_DENSITY_LOWER_BOUNDARY;
  }
}
