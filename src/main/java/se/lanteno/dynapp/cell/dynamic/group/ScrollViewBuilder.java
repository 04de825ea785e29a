/*
 * Builds a scroll container from a JSON configuration. ScrollViewAttributes decides the
 * orientation and limits the group to one subview. createViewGroup then picks a
 * HorizontalScrollView for "horizontal" and a NestedScrollView otherwise. createView hands the
 * work to GroupViewHelper.createAndPopulateGroup, with this builder supplying the attributes, the
 * group and the child attributes. The single child gets FrameLayout parameters, which both scroll
 * views accept because they extend FrameLayout.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;

public class ScrollViewBuilder implements ViewBuilder, GroupViewBuilder {

    @Override
    public View createView(CellBuilder cellBuilder, Context context, JSONObject configuration, ViewGroup parent, ViewGroup.LayoutParams defaultLayout, int index) throws InvalidCellConfigurationException {
        return GroupViewHelper.createAndPopulateGroup(cellBuilder, this, context, configuration, defaultLayout, index);
    }

    @Override
    public ViewGroup createViewGroup(Context context, GroupViewAttributes groupAttributes) throws InvalidCellConfigurationException {
        // An attribute object of another type has no orientation to read, so it is reported as an
        // invalid configuration rather than cast.
        if (!(groupAttributes instanceof ScrollViewAttributes)) {
            throw new InvalidCellConfigurationException("Can not apply attributes: " + groupAttributes);
        }
        ViewGroup group;
        if (((ScrollViewAttributes) groupAttributes).getOrientation() == ScrollViewAttributes.HORIZONTAL) {
            group = new HorizontalScrollView(context);
        } else {
            group = new NestedScrollView(context);
        }
        // With clipping to padding turned off, the child can scroll into and draw over the padding
        // area instead of being cut off at its edge.
        group.setClipToPadding(false);
        return group;
    }

    @Override
    public GroupViewAttributes createGroupAttributes(Context context, JSONObject configuration) throws InvalidCellConfigurationException {
        return new ScrollViewAttributes(context, configuration);
    }

    @Override
    public ChildAttributes createChildAttributes(Context context, JSONObject subview) {
        return new ScrollChildAttributes(context, subview);
    }

    private static class ScrollChildAttributes extends BaseChildAttributes {

        public ScrollChildAttributes(Context context, JSONObject configuration) {
            super(context, configuration);
        }

        @Override
        public FrameLayout.LayoutParams createLayoutParams(Context context) {
            // Sizes start at 0 and update fills the parameters from the child attributes. Gravity
            // is written last, so the configured gravity is the value the scroll view sees.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
            update(params);
            params.gravity = getGravity();
            return params;
        }
    }

}
