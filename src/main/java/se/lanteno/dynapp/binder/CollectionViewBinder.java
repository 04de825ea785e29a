/*
 * Binds a collection view group to resolved content, the content binder's origin affinity and a
 * configuration given either inline or by file name. It always returns null.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionViewGroup;
import se.lanteno.dynapp.content.Content;

public class CollectionViewBinder implements ViewBinder {

	@Override
  public String bind(Context context, ContentBinder contentBinder, View view, final Binding binding, Content content) {
		CollectionViewGroup cell = (CollectionViewGroup)view;
		final JSONObject source = binding.getSource();
    if(source != null) {
      // setContent is called only when the source names a resolver type.
      if(source.has("type")) {
        cell.setContent(ValueResolver.getValue(context, source, content));
      }
      cell.setOriginAffinity(contentBinder.getOriginAffinity());
      JSONObject config = source.optJSONObject("config");
      // An inline "config" object is passed on as JSON text. Anything else is read as a string,
      // and optString gives an empty string for an absent key.
      if(config == null) {
        String configFile = source.optString("config");
        cell.setConfig(configFile);
      } else {
        cell.setConfig(config.toString());
      }
    }
		return null;
	}
}
