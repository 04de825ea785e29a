package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;
import se.lanteno.dynapp.cell.dynamic.ViewEventEmitterWrapper;
import se.lanteno.dynapp.event.view.SpinnerEventEmitter;

/**
 * Builder for a {@link DynappSpinnerView}, applying {@link SpinnerViewAttributes} from the configuration
 * and attaching a {@link SpinnerEventEmitter} to the <code>Spinner</code>.
 *
 */
public class SpinnerViewBuilder implements ViewBuilder {
    @Override
    public View createView(
            CellBuilder builder,
            Context context,
            JSONObject configuration,
            ViewGroup parent,
            ViewGroup.LayoutParams attachedLayout,
            int cellPosition) throws InvalidCellConfigurationException {
        // A DynappSpinnerView is used so its adapter gets released when it is detached.
        AppCompatSpinner spinner = new DynappSpinnerView(context);
        SpinnerViewAttributes spinnerViewAttributes = new SpinnerViewAttributes(context, configuration);
        // Attributes are applied before the event emitter is attached.
        spinnerViewAttributes.apply(spinner, attachedLayout, ThemeBuilder.getInstance(context));
        // attach an event emitter to the spinner to emit its events
        new ViewEventEmitterWrapper(new SpinnerEventEmitter(spinner, cellPosition)).attach(spinner);
        return spinner;
    }
}
