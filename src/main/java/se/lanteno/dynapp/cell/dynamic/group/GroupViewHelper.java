/*
 * Shared steps for building any group view from JSON. createAndPopulateGroup gets the attributes
 * and the empty ViewGroup from the GroupViewBuilder, applies the attributes with the shared theme,
 * then adds the subviews. For each subview config, layout params come from the builder's child
 * attributes and the child view comes from CellBuilder.createView.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.util.JSONUtil;

public class GroupViewHelper {
    private GroupViewHelper() {
        //Don't instantiate me.
    }

    public static View createAndPopulateGroup(CellBuilder cellBuilder, GroupViewBuilder groupViewBuilder, Context context, JSONObject view, ViewGroup.LayoutParams params, int cellIdentifier) throws InvalidCellConfigurationException {
        GroupViewAttributes attributes = groupViewBuilder.createGroupAttributes(context, view);
        ViewGroup viewGroup = groupViewBuilder.createViewGroup(context, attributes);
        attributes.apply(viewGroup, params, ThemeBuilder.getInstance(context));

        JSONArray subviews = attributes.getSubviews();
        addSubviews(cellBuilder, groupViewBuilder, subviews, viewGroup, cellIdentifier);

        return viewGroup;
    }

    public static void addSubviews(CellBuilder cellBuilder, GroupViewBuilder groupViewBuilder, JSONArray subviews, ViewGroup viewGroup, int cellIdentifier) throws InvalidCellConfigurationException {
        // Children are added in array order. A non-object entry raises JSONException, which is
        // rethrown as InvalidCellConfigurationException. That stops the loop with earlier children
        // already added.
        for (int i = 0; i < subviews.length(); i++) {
            try {
                JSONObject viewConfig = subviews.getJSONObject(i);
                // The params are built first so the same object goes both to createView and to
                // addView.
                ViewGroup.LayoutParams layoutParams = createChildParams(viewGroup.getContext(), groupViewBuilder, viewConfig);

                View subview = cellBuilder.createView(viewGroup.getContext(), viewConfig, viewGroup, layoutParams, cellIdentifier);
                viewGroup.addView(subview, layoutParams);

            } catch (JSONException e) {
                throw new InvalidCellConfigurationException("Could not read subview configuration", e);
            }
        }
    }

    public static ViewGroup.LayoutParams createChildParams(Context context, GroupViewBuilder groupViewBuilder, JSONObject viewConfig) {
        // When an "android" object exists it is combined with the config through JSONUtil.merge
        // before the child attributes are parsed. Otherwise the config is used as is.
        JSONObject androidAttributes = viewConfig.optJSONObject("android");

        return groupViewBuilder
            .createChildAttributes(context, androidAttributes != null ? JSONUtil.merge(androidAttributes, viewConfig) : viewConfig)
            .createLayoutParams(context);
    }
}
