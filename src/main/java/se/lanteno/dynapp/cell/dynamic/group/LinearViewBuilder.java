/*
 * Builds LinearLayout groups for dynamic cells by filling two roles. As a ViewBuilder it hands the
 * work to GroupViewHelper. As a GroupViewBuilder it supplies the LinearLayout, its attributes and
 * per-child params. Child params carry margins, gravity from "position", and a "weight".
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;

public class LinearViewBuilder implements ViewBuilder, GroupViewBuilder {

    @Override
    public View createView(CellBuilder cellBuilder, Context context, JSONObject view, ViewGroup parent, ViewGroup.LayoutParams params, int cellIdentifier) throws InvalidCellConfigurationException {
        return GroupViewHelper.createAndPopulateGroup(cellBuilder, this, context, view, params, cellIdentifier);
    }

    @Override
    public ViewGroup createViewGroup(Context context, GroupViewAttributes attr) {
        return new LinearLayout(context);
    }

    @Override
    public LinearViewAttributes createGroupAttributes(Context context, JSONObject jsonObject) {
        return new LinearViewAttributes(context, jsonObject);
    }

    @Override
    public ChildAttributes createChildAttributes(Context context, JSONObject child) {
        return new LinearChildAttributes(context, child);
    }

    /**
     * Child attributes for a LinearLayout, adding an int weight read from the child JSON that
     * defaults to 0.
     */
    private static class LinearChildAttributes extends BaseChildAttributes {

        private final int weight;

        public LinearChildAttributes(Context c, JSONObject json) {
            super(c, json);
            weight = json.optInt("weight", 0);
        }

        @Override
        public LinearLayout.LayoutParams createLayoutParams(Context context) {
            // Width and height start at 0 and are not changed here. Margins come from update, then
            // gravity and weight are set.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
            update(layoutParams);
            layoutParams.gravity = getGravity();
            // Because weight is read with optInt, a fractional JSON weight such as 0.5 becomes 0.
            layoutParams.weight = weight;
            return layoutParams;
        }
    }
}
