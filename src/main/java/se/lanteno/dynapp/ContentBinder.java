package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BinderProvider;
import se.lanteno.dynapp.binder.ContentHelper;
import se.lanteno.dynapp.binder.OnClickProxy;
import se.lanteno.dynapp.binder.ValueObserver;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.binder.ViewBinder;
import se.lanteno.dynapp.binder.ViewBinderFactory;
import se.lanteno.dynapp.cell.BindableView;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.view.OriginAware;

/**
 * Binds JSON-described bindings to the views of a layout. Each binding is matched to a view by its
 * tag, and click actions are recorded with the view affinity this binder was given.
 */
public class ContentBinder implements OriginAware
{
  private static final String FILE_SCHEME = "file://";

  private List<Binding>    bindings = new ArrayList<>();
  private static final String TAG     = ContentBinder.class.getSimpleName();
  private LruCache<String, Bitmap> bitMapCache;

  private ViewAffinity originAffinity = ViewAffinity.UNKNOWN;

  /**
   * Shared binder with no bindings. Because the list is shared and mutable, removeBinding or
   * changes through getBindings on it affect every user.
   */
  public static final ContentBinder DUMMY = new ContentBinder(new ArrayList<Binding>()); 
  
  /**
   * Keeps the given list itself rather than a copy, so later changes to that list are seen by this
   * binder.
   */
  public ContentBinder( List<Binding> bindings )
  {
    this.bindings = bindings;
  }

  /**
   * A null array gives a binder with no bindings. Entries that fail to parse are logged and
   * skipped, so one bad entry does not drop the others.
   */
  public ContentBinder( JSONArray bind )
  {
    if( bind == null )
    {
      Log.w( TAG, "Binder has no bindings" );
    }
    else
    {
      for( int i = 0; i < bind.length(); i++)
      {
        try
        {
          final JSONObject binding = bind.getJSONObject( i );
          // Bindings without a view are skipped
          if( binding.has( "view" ) )
          {
            bindings.add( new Binding( binding ) );
          }
        }
        catch( JSONException e )
        {
          Log.e( TAG, "Unable to parse binding" + bind.opt( i ), e ); 
        }
      }
    }
    
  }

  /**
   * Copies the Binding references into a new list. The Binding objects themselves are shared with
   * the source binder, but removing from one list leaves the other intact.
   */
  public ContentBinder(ContentBinder defaultIdentityBinder)
  {
    if(defaultIdentityBinder == null || defaultIdentityBinder.getBindings() == null)
    {
      Log.w( TAG, "Binder has no bindings" );
    }
    else
    {
      for (Binding binding : defaultIdentityBinder.getBindings())
      {
        bindings.add(binding);
      }
    }
  }

  /**
   * Creates the cache lazily on first use. The limit is counted in kilobytes, for example a 64 MB
   * heap gives 65536 KB and a limit of 8192 KB.
   */
  private LruCache<String, Bitmap> getCache() {
    if (bitMapCache == null) {
      // Get max available VM memory, exceeding this amount will throw an
      // OutOfMemory exception. Stored in kilobytes as LruCache takes an
      // int in its constructor.
      final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

      // Use 1/8th of the available memory for this memory cache.
      final int cacheSize = maxMemory / 8;

      bitMapCache = new LruCache<String, Bitmap>(cacheSize) {

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
          // The cache size will be measured in kilobytes rather than
          // number of items.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Bitmaps under 1 KB count as 0 here, so very small images never push anything out of
            // the cache.
            return bitmap.getByteCount() / 1024;
          } else {
            // getByteCount is not available before HONEYCOMB_MR1, so the size is computed as row
            // bytes times height.
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
          }
        }
      };
    }
    return bitMapCache;
  }

  /**
   * Add bitmaps to the simple cache
   * @param key
   * @param bitmap
   */
  public void addBitmapToMemoryCache(String key, Bitmap bitmap)
  {
    // Keeps the first bitmap stored for a key; a later bitmap under the same key is ignored. Null
    // keys and null bitmaps are dropped, which covers failed decodes.
    if( getBitmapFromMemCache( key ) == null && key != null && bitmap != null )
    {
      getCache().put(key, bitmap);
    }
  }

  /**
   * Recall a bitmap image, or null if it does not exist
   * @param key data string or path string
   * @return null or previously provided bitmap.
   */
  public Bitmap getBitmapFromMemCache(String key)
  {
      return key != null ? getCache().get(key) : null;
  }

  /**
   * Throws if any binding has a null view name, since equals is called on that name.
   */
  public boolean hasBinding( String view )
  {
    boolean has = false;
    for (Iterator<Binding> iterator = bindings.iterator(); iterator.hasNext();) {
      Binding binding = iterator.next();
      if (binding.getView().equals(view))
      {
        has = true;
        break;
      }
    }
    return has;
  }

  /**
   * A null content is replaced by an empty JSON object, so bindings resolve to empty values
   * instead of failing. A BindableView binds itself; for any other view, each binding targets the
   * descendant whose tag equals the binding's view name.
   */
  public void bind(Context context, View parentView, Content content) {
    if (content == null)
    {
      content = new JSONContent(new JSONObject());
    }

    if ( parentView instanceof BindableView ) {
      ( (BindableView) parentView ).bind(this, bindings, content);
    } else {
      for (Binding binding : bindings ) {
        View v = parentView.findViewWithTag( binding.getView() );
        if( v != null ) bindView(context, v, binding, content);
      }
    }
  }

  /**
   * @param content A content instance where the binding can be evaluated.
   * @param binding A Binding where Binding.getRequireValues() returns keys joined by either "||" or "&&" that decide whether the view is visible
   * @param view A View to either be made visible or gone, depending on whether the keys in binding.getRequireValues() have values.
   */
  private void setVisibleIfRequirevaluesFulfilled(Context context, Binding binding, View view, Content content) {
    // With no requireValues the visibility set earlier in bindView is left as it is.
    if (!TextUtils.isEmpty(binding.getRequireValues())) {
      boolean visible = false;
      // Splits on either "||" or "&&". For example "a||b" gives ["a", "b"], and the joiner is then
      // detected with contains.
      String[] vals = binding.getRequireValues().split("(\\|\\||\\&\\&)");
      // If only one value exists, treat as || and &&
      if (vals.length == 1) {
        // A single key makes the view visible only if that key resolves to a non-empty value.
        visible = !TextUtils.isEmpty(ContentHelper.valueForKeypath(context, content, vals[0]));
      } else if (binding.getRequireValues().contains("||")) {
        //keys is |, treat as OR
        if (!binding.getRequireValues().contains("&&")) {
          for (String val : vals) {
            String k = ContentHelper.valueForKeypath(context, content, val);
            if (!TextUtils.isEmpty(k)) {
              visible = true;
              break;
            }
          }
        } else {
          Log.e(TAG, "Only one type of logical operator allowed for now");
          // A mix of "||" and "&&" is not evaluated; the view is simply shown.
          visible = true;
        }
      } else if (binding.getRequireValues().contains("&&")) {
        //keys is &, treat as AND
        if (!binding.getRequireValues().contains("||")) {
          visible = true;
          for (String val : vals) {
            String k = ContentHelper.valueForKeypath(context, content, val);
            if (TextUtils.isEmpty(k)) {
              visible = false;
              break;
            }
          }
        } else {
          Log.e(TAG, "Only one type of logical operator allowed for now");
          visible = true;
        }
      }

      // Only here can a binding hide a view (GONE). Everything else in bindView can only make it
      // VISIBLE.
      if (visible) {
        view.setVisibility(View.VISIBLE);
      } else {
        view.setVisibility(View.GONE);
      }
    }
  }

  public void bindView(final Context context, final View v, final Binding binding, final Content content) {
    bindView(context, v, binding, content, false);
  }

  public void rebindView( Context context, View subView, Binding binding, Content content) {
    bindView(context, subView, binding, content, true);
  }

  /**
   * liveUpdate is true when a ValueObserver rebinds the view. It stops a second observer from
   * being registered for the same view.
   */
  private void bindView(final Context context, final View v, final Binding binding, final Content content, boolean liveUpdate) {
    String value = null;
    BinderProvider viewBinderFactory = ViewBinderFactory.getInstance(context);
    ViewBinder viewBinder = viewBinderFactory.getBinder( v );
    if( viewBinder != null )
    {
      value = viewBinder.bind(context, this, v, binding , content);
    }

    // Creates the observer only on the first bind. Creating another on every rebind would stack
    // observers on the view.
    if( !liveUpdate && ValueObserver.isNeeded(binding, content)) {
      new ValueObserver( v, content, this, binding );
    }

    // Attribute bindings get no click handling
    if (!binding.isAttributeBinding())
    {
      JSONObject actionHandlerAttribute = binding.getAction();
      if (actionHandlerAttribute != null && actionHandlerAttribute.length() > 0) {
        ActionHandler actionFactory = ActionHandlerFactory.getInstance(context);
        // The action value is resolved against the content. If no handler accepts it, any click
        // listener left from a previous bind is cleared, which matters when views are reused.
        if( actionFactory.canHandle(context, ValueResolver.getValue(context, actionHandlerAttribute, content)) )
        {
          OnClickProxy.setOnClickListener(v, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The Action is built when the click happens, using the content and affinity current
              // at that time.
              new Action.Builder()
                .fromBinding( context, binding, content)
                .setOriginAffinity(originAffinity)
                .build(context)
                .handle(context);
            }
          });
          v.setClickable(true);
          // A clickable view with no bound value is still treated as having a value, so it is made
          // visible.
          if (value == null) value = "clickAction";
        }
        else
        {
          OnClickProxy.setOnClickListener(v, null);
        }
      }
      else
      {
        OnClickProxy.setOnClickListener(v, null);
      }

      if (null != value && value.length() > 0)
      {
        v.setVisibility( View.VISIBLE );
      }
    }
    // Runs last so that requireValues takes priority over the visibility set from the bound value.
    setVisibleIfRequirevaluesFulfilled(context, binding, v, content);
  }

  /**
   * @param name name of the view whose binding is resolved
   * @param content content to resolve the value from
   * @return the resolved value, or an empty string if there is no binding for the view
   */
  public String valueForView( Context context, String name, Content content )
  {
     // Returns the value of the first binding whose view matches. An empty string is returned for
     // a null name, null content or no match.
     if( name != null && content != null)
     {
       for (Iterator<Binding> iterator = bindings.iterator(); iterator.hasNext();) {
         Binding binding = iterator.next();
         if( name.equals( binding.getView() ) )
         {
             return ValueResolver.getValue(context, binding.getSource(), content);
         }
       }
     }
    return "";
  }

  /**
   * Removes only the first binding with this view name. Null or empty names do nothing.
   */
  public void removeBinding( String name)
  {
    if (name != null && name.length() >= 1)
      for (int i = 0; i < bindings.size(); i += 1) {
        Binding binding = bindings.get(i);
        if (name.equals(binding.getView()))
        {
          bindings.remove(binding);
          break;
        }
      }
  }

  public List<Binding> getBindings()
  {
    return bindings;
  }
  
  /**
   * Loads an image from the memory cache, a local file (file:// path), the
   * DataProvider, or base-64 encoded image data.
   * @param context
   * @param path
   * @return the image, or null if it could not be loaded
   * @throws IOException
   */
  public Drawable getImage(Context context, String path) throws IOException {

    BitmapDrawable bitmapDrawable = null;

    Bitmap bitmap = getBitmapFromMemCache(path);

    if( bitmap == null && !TextUtils.isEmpty(path)) {
      InputStream is = null;
      try {
        if (isLocalFile(path)) {
          //removing the file:// scheme
          bitmap = BitmapFactory.decodeFile(path.substring(FILE_SCHEME.length()));
          // If the decode fails, bitmap is null and addBitmapToMemoryCache skips it.
          addBitmapToMemoryCache(path, bitmap);
        } else {
          DataProvider dataProvider = new DataProvider(context);

          if (dataProvider.available(path)) {
            is = dataProvider.getInputStream(path);
            bitmap = BitmapFactory
                .decodeStream(is, null, UI.limitingOptions(dataProvider, path, false));
            addBitmapToMemoryCache(path, bitmap);
          } else if (path.length() > 5) {

            try {
              // Checks the four characters before the last one for a dot. For example "a.png"
              // gives ".png" and is not treated as base-64, while a long encoded string usually
              // has no dot there.
              if (!path.substring(path.length() - 5, path.length() - 1).contains(".")) {
                //try as base-64 image.
                byte[] imageData = Base64.decode(path);
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
              }
            } catch (Exception e) {
              Log.d(TAG, "Invalid image data", e);
            }
          }
        }
      } finally {
        IO.closeQuietly(is);
      }
    }

    if( bitmap != null )
    {
      bitmapDrawable = new BitmapDrawable( context.getResources(), bitmap );

    }

    return bitmapDrawable;
  }

  private boolean isLocalFile(String path) {
    return path.startsWith(FILE_SCHEME);
  }


  /**
   * Builds a JSON object of field to resolved value for each binding. It returns null if either
   * argument is null. Empty values are left out, and a bad entry is logged and skipped.
   */
  public static JSONObject bindValues( Context context, JSONObject allValues, JSONArray bindings)
  {
    JSONObject boundValues = null;
    if( bindings != null && allValues != null) {
      boundValues = new JSONObject();
      JSONContent content = new JSONContent(allValues);
      for (int i = 0; i < bindings.length(); i++) {

        try {
          final JSONObject binding = bindings.getJSONObject(i);
          JSONObject source = binding.getJSONObject( "source" );
          final String value = ValueResolver.getValue(context, source, content);
          if (!TextUtils.isEmpty(value)) {
            // This is to support non-string values. They need to be unquoted.
            final String type = source.optString( "type" );
            // These source types resolve to JSON text, so it is stored as a nested object rather
            // than a quoted string.
            if ("dictionary".equals(type)  || "localmodifications".equals( type ) ) {
              boundValues.put(binding.getString("field"), new JSONObject(value));
            } else {
              boundValues.put(binding.getString("field"), value);
            }
          }
        } catch (JSONException e) {
          Log.e(TAG, "Could not parse value", e);
        }
      }
    }
    return boundValues;
  }

  @Override
  public void setOriginAffinity(ViewAffinity viewAffinity) {
    this.originAffinity = viewAffinity;
  }

  public ViewAffinity getOriginAffinity() {
    return this.originAffinity;
  }

}
