/*
 * Binds a MenuAnchor view by building a ContextMenu from the binding's source config, resolved
 * value and content, then attaching that menu to the view.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.cell.dynamic.collection.ContextMenu;
import se.lanteno.dynapp.cell.dynamic.group.MenuAnchor;
import se.lanteno.dynapp.content.Content;

public class MenuAnchorViewBinder implements ViewBinder {

    @Override
    public String bind(Context context, ContentBinder binder, View view, Binding binding, Content content) {
        // Fails fast on any other view type, since ContextMenu needs the anchor.
        if (!(view instanceof MenuAnchor)) {
            throw new RuntimeException("Trying to bind using " + getClass().getSimpleName() + " on " + view);
        }
        JSONObject source = binding.getSource();
        if (source != null) {
            JSONObject sourceConfig = source.optJSONObject("config");
            // "config" may be an inline object, which is serialised, or a string; when it is
            // missing, optString gives an empty string.
            String config = sourceConfig == null ? source.optString("config") : sourceConfig.toString();
            String value = ValueResolver.getValue(context, source, content);

            ContextMenu contextMenu = new ContextMenu((MenuAnchor) view, context, config, value, content);
            contextMenu.attach(view);
        }
        // Always returns null, as no bound value is reported.
        return null;
    }
}
