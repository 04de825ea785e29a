/*
 * Creates an image view for a cell. It builds ImageViewAttributes first, which validates the cell
 * and may throw before anything is inflated. It then inflates cell_touch_image when zoom is
 * enabled or cell_image otherwise, and applies the attributes with the ThemeBuilder Theme.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;

public class ImageViewBuilder implements ViewBuilder {

    public ImageViewBuilder() {
    }

    @Override
    public View createView(CellBuilder builder, Context context, JSONObject cell, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int position)
            throws InvalidCellConfigurationException {

        View view;

        ImageViewAttributes attributes = new ImageViewAttributes(context, cell);

        if (attributes.isZoomEnabled()) {
            // Inflating with a null root means the root tag's layout attributes from the XML are
            // not turned into layout params.
            view = LayoutInflater.from(context).inflate(R.layout.cell_touch_image, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.cell_image, null);
        }

        attributes.apply(view, layoutParams, ThemeBuilder.getInstance(context));

        return view;
    }

}
