/*
 * Resolves dot-separated key paths against a Content tree. String lookups fall back from the
 * content to the current event bus value and then to the Environment. A segment starting with "@"
 * applies an operator to the list named by the segment before it.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.NoValueException;
import se.lanteno.dynapp.event.EventBusHelper;
import se.lanteno.dynapp.event.EventBusNotFoundException;

public class ContentHelper {

  public static final String FIRST_OBJECT_OPERATOR = "@firstObject";
  private static final String TAG = ContentHelper.class.getSimpleName();
  private ContentHelper() {

  }

  public static String valueForKeypath(Context context, final Content content, final String keyPath) {
    Object value = objectForKeypath(content, keyPath);
    
    if(value == null) {
      // An event bus failure is logged and treated as a missing value, so the Environment lookup
      // still runs.
      try {
        String eventValue = EventBusHelper.currentValue(context, keyPath);
        if(eventValue != null) {
          return eventValue;
        }
      } catch (EventBusNotFoundException e) {
        Log.e(TAG, "Failed to fetch current event value for keyPath: " + keyPath, e);
      }
    }
    
    return value != null ? value.toString() : Environment.instance().getValue(keyPath);
  }

  public static Object objectForKeypath(final Content c, final String keypath) {
    if(keypath == null || c == null) {
      return null;
    }
    String[] keys = keypath.split("\\.");

    Content content = c;
    if(keys.length == 0) {
      return null;
    }
    Object object = null;
    try {
      for(int i = 0; i < keys.length - 1; i++) {
  
        if(keys[i+1].startsWith("@")) {
          ContentList objects = content.getObjects(keys[i]);
          object = content = valueForOperator(objects, keys[++i]);
          // When the operator is the last segment, the selected element itself is returned rather
          // than a field of it.
          if(i >= keys.length - 1) {
            return object;
          }
        } else {
          object = content = content.getObject(keys[i]);
        }
      }
    } catch (NoValueException e) {
      return null;
    }
    
    return content.opt(keys[keys.length-1]);
  }
  
  private static Content valueForOperator(ContentList objects, String operator) throws NoValueException {
    // Only "@firstObject" on a non-empty list succeeds; anything else throws.
    if(FIRST_OBJECT_OPERATOR.equals(operator) && objects.size() > 0) {
      return objects.get(0);
    }
    throw new NoValueException("No value for operator: " + operator);  
  }
}
