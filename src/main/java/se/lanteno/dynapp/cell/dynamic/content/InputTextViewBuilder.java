/*
 * Builds the editable text field for a dynamic cell from its JSON description. It creates an
 * EditText and passes null to UI.setBackground for it. It then applies InputTextViewAttributes
 * with the theme from ThemeBuilder, and finally attaches an InputTextEventEmitter keyed by the
 * cell identifier through ViewEventEmitterWrapper.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;
import se.lanteno.dynapp.cell.dynamic.ViewEventEmitterWrapper;
import se.lanteno.dynapp.event.view.InputTextEventEmitter;

public class InputTextViewBuilder implements ViewBuilder {
  @Override
  public View createView(CellBuilder cellBuilder, Context context, JSONObject view,
                         ViewGroup parent, ViewGroup.LayoutParams params, int cellIdentifier)
      throws InvalidCellConfigurationException {
    EditText editText = new EditText(context);

    UI.setBackground(editText, null);

    InputTextViewAttributes attributes = new InputTextViewAttributes(context, view);
    // The attributes are applied before the emitter is attached, so the emitter is wired to an
    // already configured field.
    attributes.apply(editText, params, ThemeBuilder.getInstance(context));
    //input text may accept data
    new ViewEventEmitterWrapper(new InputTextEventEmitter(editText, cellIdentifier)).attach
        (editText);
    return editText;
  }
}
