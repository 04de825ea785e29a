/*
 * Builds a radio button for a dynamic cell. It creates a DynappRadioButton, applies the
 * JSON-derived radio attributes with the shared theme, and assigns the button to a named group. It
 * then starts a RadioButtonEventEmitter keyed by the cell identifier, attaches it, and toggles the
 * button last when the JSON marks it as preselected.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;
import se.lanteno.dynapp.cell.dynamic.ViewEventEmitterWrapper;
import se.lanteno.dynapp.event.view.RadioButtonEventEmitter;

public class RadioButtonViewBuilder implements ViewBuilder {
  @Override
  public View createView(CellBuilder cellBuilder, Context context, JSONObject view,
                         ViewGroup parent, ViewGroup.LayoutParams params, int cellIdentifier)
      throws InvalidCellConfigurationException {
    DynappRadioButton button = new DynappRadioButton(context);
    RadioButtonViewAttributes attributes = new RadioButtonViewAttributes(context, view);
    attributes.apply(button, params, ThemeBuilder.getInstance(context));

    // Buttons without a "group" key all share the group named "default". The "default" key read
    // next is a separate boolean preselection flag.
    String group = view.optString("group", "default");
    boolean pre = view.optBoolean("default", false);

    button.setGroup(group);

    RadioButtonEventEmitter emitter = new RadioButtonEventEmitter(button, cellIdentifier);
    emitter.start();
    ViewEventEmitterWrapper eventEmitter = new ViewEventEmitterWrapper(emitter);
    eventEmitter.attach(button);

    // The toggle comes after the emitter is started and attached, so the emitter is already in
    // place when the state changes.
    if (pre) {
      button.toggle();
    }

    return button;
  }
}
