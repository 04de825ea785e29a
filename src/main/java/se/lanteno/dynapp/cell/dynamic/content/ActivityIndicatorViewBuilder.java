/*
 * Builds a loading indicator view for a cell. It creates an AVLoadingIndicatorView, gives it the
 * supplied layout params, and lets ActivityIndicatorViewAttributes style it with the Theme from
 * ThemeBuilder.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;

public class ActivityIndicatorViewBuilder implements ViewBuilder {
    public ActivityIndicatorViewBuilder() {
    }

    @Override
    public View createView(CellBuilder builder, Context context, JSONObject cell, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int position)
            throws InvalidCellConfigurationException {

        AVLoadingIndicatorView view = new AVLoadingIndicatorView(context);
        view.setLayoutParams(layoutParams);

        // The attributes are parsed from the cell JSON on every call and applied straight away;
        // the object is not kept after styling.
        new ActivityIndicatorViewAttributes(context, cell)
                .apply(view, layoutParams, ThemeBuilder.getInstance(context));

        return view;
    }

}
