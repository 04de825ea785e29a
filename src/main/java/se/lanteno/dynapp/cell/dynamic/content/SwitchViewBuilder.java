/*
 * Builds a switch for a dynamic cell: a SwitchCompat is created, styled through
 * SwitchViewAttributes with the shared theme, and given a SwitchEventEmitter keyed by the cell
 * identifier via ViewEventEmitterWrapper.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;
import se.lanteno.dynapp.cell.dynamic.ViewEventEmitterWrapper;
import se.lanteno.dynapp.event.view.SwitchEventEmitter;

public class SwitchViewBuilder implements ViewBuilder {
  @Override
  public View createView(CellBuilder cellBuilder, Context context, JSONObject view,
                         ViewGroup parent, ViewGroup.LayoutParams params, int cellIdentifier)
      throws InvalidCellConfigurationException {
    // A SwitchCompat is needed because SwitchViewAttributes casts the view to that type.
    SwitchCompat button = new SwitchCompat(context);
    SwitchViewAttributes attributes = new SwitchViewAttributes(context, view);
    attributes.apply(button, params, ThemeBuilder.getInstance(context));

    new ViewEventEmitterWrapper(new SwitchEventEmitter(button, cellIdentifier)).attach(button);
    return button;
  }
}
