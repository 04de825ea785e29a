/*
 * Shares DataProvider items with other apps through a read-only ContentProvider. query answers
 * with a one-row MatrixCursor that describes the item named by the last URI path segment. openFile
 * returns a read-only descriptor for that item's file, and insert, delete and update change
 * nothing. Each call builds a fresh DataProvider from the provider's context, so no state is held
 * between calls.
 */
package se.lanteno.dynapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * A content provider that handles files stored in the DataProvider, by
 * sharing files stored in constant locations with other applications. 
 */
public class DataItemContentProvider extends ContentProvider
{

  private static final String TAG = DataItemContentProvider.class.getSimpleName();

  @Override
  public boolean onCreate()
  {
    // No setup is needed here because every call creates its own DataProvider.
    return true;
  }

  @Override
  public Cursor query( Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder )
  {
    DataProvider dp = new DataProvider( getContext() );
    String path = uri.getPath();
    // The item name is everything after the last slash, e.g. "/items/photo.jpg" gives "photo.jpg".
    String name = path.substring( path.lastIndexOf( "/" ) + 1 );

    MatrixCursor cursor;
    if( dp.available( name ) )
    {
      if( null == projection )
      {
        // With no projection, six default columns are used, and "_data" carries the URI string
        // itself.
        projection = new String[] { "_data", // For retrieving file
            MediaStore.Images.ImageColumns.MIME_TYPE, "_display_name",
            "title",
            OpenableColumns.SIZE,
            "_id"
        };
      }
      Object[] row = new Object[projection.length];
      for( int i = 0; i < projection.length; i++ )
      {
        // Each column is filled by getColumnValue, which returns null for columns it does not
        // recognise.
        row[i] = getColumnValue( uri, dp, name, projection[i] );
      }
      cursor = new MatrixCursor( projection );
      cursor.addRow( row );
    }
    else
    {
      // An unavailable item yields a cursor with no columns and no rows, not null.
      cursor = new MatrixCursor( new String[0] );
    }
    return cursor;
  }

  private Object getColumnValue( Uri uri, DataProvider dp, String name,
      String key )
  {
    Object value = null;
    if( MediaStore.Images.ImageColumns.DISPLAY_NAME.equals( key ) )
    {
      value = name;
    }
    else if( MediaStore.Images.ImageColumns.TITLE.equals( key ) )
    {
      value = name;
    }
    else if( MediaStore.Images.ImageColumns.SIZE.equals( key ) )
    {
      value = getFileSize( dp, name );
    }
    else if( MediaStore.Images.ImageColumns.DATA.equals( key ) )
    {
      value = uri.toString();
    }
    else if( MediaStore.Images.ImageColumns.DATE_TAKEN.equals( key ) )
    {
      // The date-taken column reports the current time, not a stored date.
      value = System.currentTimeMillis();
    }
    else if( MediaStore.Images.ImageColumns._ID.equals( key ) )
    {
      // The ID and orientation columns are fixed at zero.
      value = 0;
    }
    else if( MediaStore.Images.ImageColumns.ORIENTATION.equals( key ) )
    {
      value = 0;
    }
    else if( MediaStore.Images.ImageColumns.MIME_TYPE.equals( key ) )
    {
      // The MIME type comes from the extension of the URI path, and an unknown extension gives
      // null.
      String ext = MimeTypeMap.getFileExtensionFromUrl( uri.getPath() );
      value = MimeTypeMap.getSingleton().getMimeTypeFromExtension( ext );
    }
    return value;
  }

  @Override
  public String getType( Uri uri )
  {
    String ext = MimeTypeMap.getFileExtensionFromUrl( uri.getPath() );
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension( ext );
  }

  @Override
  public ParcelFileDescriptor openFile( Uri uri, String mode )
      throws FileNotFoundException
  {
    DataProvider dp = new DataProvider( getContext() );
    try
    {
      String path = uri.getPath();
      // The last path segment is URL-encoded before it is looked up
      String name = path.substring( path.lastIndexOf( "/" ) + 1 );
      // Unlike query, openFile URL-encodes the name and turns "+" into "%20" before the lookup,
      // e.g. "my photo.jpg" becomes "my%20photo.jpg".
      name = URLEncoder.encode( name, "UTF-8" ).replace( "+", "%20" );
      File file = new File( dp.getUri( name ).getPath() );
      if( !file.exists() )
      {
        throw new FileNotFoundException( "Could not open " + name );
      }
      // The requested mode is ignored, and the file is always opened read-only.
      return ParcelFileDescriptor.open( file,
          ParcelFileDescriptor.MODE_READ_ONLY );
    }
    catch( IOException e )
    {
      // Any IOException is rethrown as FileNotFoundException, the only checked exception openFile
      // may declare.
      throw new FileNotFoundException( "IOException " + e );
    }
  }

  @Override
  public Uri insert( Uri uri, ContentValues values )
  {
    return null;
  }

  @Override
  public int delete( Uri uri, String selection, String[] selectionArgs )
  {
    return 0;
  }

  @Override
  public int update( Uri uri, ContentValues values, String selection,
      String[] selectionArgs )
  {
    return 0;
  }

  private long getFileSize( DataProvider dp, String name )
  {
    // The size stays 0 when the item is unavailable or its path cannot be resolved.
    long size = 0;
    if( dp.available( name ) )
      try
      {
        Uri uri = dp.getUri( name );
        File file = new File( uri.getPath() );
        size = file.length();
      }
      catch( IOException e )
      {
        Log.e( TAG, "Failed to determine file size of " + name, e );
      }
    return size;
  }

}
