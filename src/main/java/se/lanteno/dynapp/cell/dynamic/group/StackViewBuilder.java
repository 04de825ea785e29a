/*
 * Builds a plain FrameLayout group whose children overlap, each placed by its configured gravity.
 * createView passes the work to GroupViewHelper.createAndPopulateGroup. This builder supplies
 * StackViewAttributes, the FrameLayout and the per-child attributes. Unlike the scroll builders,
 * it has no orientation and no limit on the number of children.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;

public class StackViewBuilder implements ViewBuilder, GroupViewBuilder {

    @Override
    public View createView(CellBuilder cellBuilder, Context context, JSONObject configuration, ViewGroup parent, ViewGroup.LayoutParams defaultLayout, int index) throws InvalidCellConfigurationException {
        return GroupViewHelper.createAndPopulateGroup(cellBuilder, this, context, configuration, defaultLayout, index);
    }

    @Override
    public ViewGroup createViewGroup(Context context, GroupViewAttributes groupAttributes) {
        return new FrameLayout(context);
    }

    @Override
    public StackViewAttributes createGroupAttributes(Context context, JSONObject configuration) {
        return new StackViewAttributes(context, configuration);
    }

    @Override
    public ChildAttributes createChildAttributes(Context context, JSONObject subview) {
        return new StackChildAttributes(context, subview);
    }

    private static class StackChildAttributes extends BaseChildAttributes {
        public StackChildAttributes(Context context, JSONObject configuration) {
            super(context, configuration);
        }

        @Override
        public FrameLayout.LayoutParams createLayoutParams(Context context) {
            // Gravity goes in through the constructor before update runs, in the same order the
            // loader and menu-anchor children use.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, getGravity());
            update(params);
            return params;
        }
    }
}
