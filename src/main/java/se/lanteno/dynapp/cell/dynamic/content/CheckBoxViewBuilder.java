/*
 * Creates an AppCompatCheckBox for a cell and styles it through CheckBoxViewAttributes with the
 * ThemeBuilder Theme. It then attaches a CheckBoxEventEmitter built from the view and the cell's
 * position.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;
import se.lanteno.dynapp.cell.dynamic.ViewEventEmitterWrapper;
import se.lanteno.dynapp.event.view.CheckBoxEventEmitter;

public class CheckBoxViewBuilder implements ViewBuilder {
    public CheckBoxViewBuilder() {
    }

    @Override
    public View createView(CellBuilder builder, Context context, JSONObject cell,
            ViewGroup parent, ViewGroup.LayoutParams layoutParams, int position) throws InvalidCellConfigurationException {

        AppCompatCheckBox view = new AppCompatCheckBox(context);

        CheckBoxViewAttributes attributes = new CheckBoxViewAttributes(context, cell);
        // Styling happens before the emitter is attached, so the view is fully configured by the
        // time the wrapper hooks into it.
        attributes.apply(view, layoutParams, ThemeBuilder.getInstance(context));

        // The emitter receives both the view and the list position passed to createView. The
        // wrapper then attaches it to the same view.
        ViewEventEmitterWrapper wrapper = new ViewEventEmitterWrapper(new CheckBoxEventEmitter(view, position));
        wrapper.attach(view);

        return view;
    }

}
