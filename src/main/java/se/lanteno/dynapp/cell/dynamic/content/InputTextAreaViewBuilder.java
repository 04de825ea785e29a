/*
 * Creates a multi-line text input for a cell. A new EditText has its background cleared, is styled
 * by InputTextAreaViewAttributes with the ThemeBuilder Theme, and is then given an
 * InputTextEventEmitter for its list position.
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

public class InputTextAreaViewBuilder implements ViewBuilder {
    public InputTextAreaViewBuilder() {
    }

    @Override
    public View createView(CellBuilder builder, Context context, JSONObject cell, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int position)
            throws InvalidCellConfigurationException {

        EditText view = new EditText((context));
        // The background is cleared before apply, so any background the attributes set is not
        // overwritten afterwards.
        UI.setBackground(view, null); // reset the background

        InputTextAreaViewAttributes attributes = new InputTextAreaViewAttributes(context, cell);
        attributes.apply(view, layoutParams, ThemeBuilder.getInstance(context));

        // The emitter gets the view and the cell position, and the wrapper attaches it once
        // styling is done.
        ViewEventEmitterWrapper wrapper = new ViewEventEmitterWrapper(new InputTextEventEmitter((view), position));
        wrapper.attach(view);

        return view;
    }

}
