/*
 * Builds a ParallaxScrollView for a scroll group described in JSON. It reuses ScrollViewAttributes
 * to read the orientation and to enforce the single-subview limit. createView hands the work to
 * GroupViewHelper.createAndPopulateGroup, passing this builder. The builder's factory methods
 * supply the group attributes, the view group and each child's attributes.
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
import se.lanteno.dynapp.parallax.ParallaxScrollView;

public class ParallaxScrollViewBuilder implements ViewBuilder, GroupViewBuilder {
    @Override
    public ViewGroup createViewGroup(Context context, GroupViewAttributes groupAttributes) throws InvalidCellConfigurationException {
        // Only ScrollViewAttributes carry an orientation, so any other attribute type is rejected
        // as an invalid configuration.
        if (!(groupAttributes instanceof ScrollViewAttributes)) {
            throw new InvalidCellConfigurationException("Can not apply attributes: " + groupAttributes);
        }
        return ((ScrollViewAttributes) groupAttributes).getOrientation() == ScrollViewAttributes.HORIZONTAL ?
                null : new ParallaxScrollView(context);
    }

    @Override
    public GroupViewAttributes createGroupAttributes(Context context, JSONObject configuration) throws InvalidCellConfigurationException {
        return new ScrollViewAttributes(context, configuration);
    }

    @Override
    public ChildAttributes createChildAttributes(Context context, JSONObject subview) {
        return new ScrollChildAttributes(context, subview);
    }

    @Override
    public View createView(CellBuilder cellBuilder, Context context, JSONObject configuration, ViewGroup parent, ViewGroup.LayoutParams defaultLayout, int index) throws InvalidCellConfigurationException {
       return GroupViewHelper.createAndPopulateGroup(cellBuilder, this, context, configuration, defaultLayout, index);
    }

    private static class ScrollChildAttributes extends BaseChildAttributes {

        public ScrollChildAttributes(Context context, JSONObject configuration) {
            super(context, configuration);
        }

        @Override
        public FrameLayout.LayoutParams createLayoutParams(Context context) {
            // Unlike the loader and stack children, gravity here is assigned after update rather
            // than through the constructor. The configured gravity is therefore the final value,
            // whatever update sets.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
            update(params);
            params.gravity = getGravity();
            return params;
        }
    }
}
