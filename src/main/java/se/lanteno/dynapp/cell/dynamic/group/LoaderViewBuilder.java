/*
 * Builds a LoaderViewGroup from a JSON cell configuration and fills its three panes. createView
 * parses the configuration into LoaderViewAttributes, creates the group and applies the attributes
 * to it. It then sends the plain, loading and error subview arrays into the content, loading and
 * error containers. When the loading array adds no children, a themed spinner is added instead.
 * Every child gets FrameLayout parameters that carry its gravity.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;

public class LoaderViewBuilder implements ViewBuilder, GroupViewBuilder {
    @Override
    public View createView(CellBuilder cellBuilder, Context context, JSONObject configuration, ViewGroup parent, ViewGroup.LayoutParams defaultLayout, int index) throws InvalidCellConfigurationException {

        final LoaderViewAttributes groupAttributes = createGroupAttributes(context, configuration);
        final LoaderViewGroup viewGroup = createViewGroup(context, groupAttributes);
        groupAttributes.apply(viewGroup, defaultLayout, ThemeBuilder.getInstance(context));

        // Each subview array goes to its own container, and all three calls receive the same index
        // that was passed into createView.
        GroupViewHelper.addSubviews(cellBuilder, this, groupAttributes.getSubviews(), viewGroup.getSubviewContainer(), index);
        GroupViewHelper.addSubviews(cellBuilder, this, groupAttributes.getLoadingsubviews(), viewGroup.getLoadingContainer(), index);
        GroupViewHelper.addSubviews(cellBuilder, this, groupAttributes.getErrorsubviews(), viewGroup.getErrorContainer(), index);

        // This check runs after the loading subviews are added, so the spinner is created only
        // when that array produced no children. Its colour key comes from the group's theme
        // object.
        if (viewGroup.getLoadingContainer().getChildCount() == 0)  //check if we have any traditional progressbar defined…
        {
            viewGroup.createProgressView(ThemeBuilder.getInstance(context), groupAttributes.getTheme());
        }
        return viewGroup;
    }

    @Override
    public LoaderViewGroup createViewGroup(Context context, GroupViewAttributes groupAttributes) {
        return new LoaderViewGroup(context);
    }

    @Override
    public LoaderViewAttributes createGroupAttributes(Context context, JSONObject configuration) {
        return new LoaderViewAttributes(context, configuration);
    }

    @Override
    public ChildAttributes createChildAttributes(Context context, JSONObject subview) {
        return new LoaderChildAttributes(context, subview);
    }

    private static class LoaderChildAttributes extends BaseChildAttributes {
        public LoaderChildAttributes(Context context, JSONObject configuration) {
            super(context, configuration);
        }

        @Override
        public FrameLayout.LayoutParams createLayoutParams(Context context) {
            // Width and height start at 0 and the child's gravity goes in through the constructor.
            // update(params) then fills the parameters from the child attributes.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, getGravity());
            update(params);
            return params;
        }
    }
}
