/*
 * Binds a resolved string to a compound button's checked state or its label, chosen by the
 * binding's view attribute. It always returns null.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.content.Content;

public class CompoundButtonViewBinder implements ViewBinder {
	
	private static final String TRUE = "true";

  @Override
	public String bind(final Context context,
			final ContentBinder contentBinder, final View view,
			final Binding binding, Content content) {
		// Binding any other view type is a configuration error, so it fails with a message instead
		// of a ClassCastException.
		if(!(view instanceof CompoundButton)) {
			throw new RuntimeException("Trying to bind using " + getClass().getSimpleName() + " on " + view);
		}
		final JSONObject source = binding.getSource();
    if(source != null) {
			String value = ValueResolver.getValue(context, source, content);
			// A null value leaves the button untouched.
			if(value != null) {
				setAttribute((CompoundButton)view, binding.getViewAttribute(), value);
			}
		}
		return null;
	}
	
	private static void setAttribute(CompoundButton compoundButtonView, String attribute, String value) {
		// Only the exact string "true" checks the button; "TRUE", "1" or any other value unchecks
		// it. Attribute names other than "value" and "label" are ignored.
		if("value".equals(attribute)) {
			compoundButtonView.setChecked(TRUE.equals(value));
		}
		if("label".equals(attribute)) {
			compoundButtonView.setText(value);
		}
	}
	
}
