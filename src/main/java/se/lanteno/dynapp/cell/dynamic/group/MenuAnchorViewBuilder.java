/*
 * Builds a MenuAnchorViewGroup from a JSON configuration. The attributes are parsed into
 * MenuAnchorViewAttributes and applied to the new group, which stores the menu width on it. The
 * configured subviews are then added straight into the group. If they add no child, a default
 * tinted context-menu icon is added instead. Each child gets FrameLayout parameters that carry its
 * gravity.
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

public class MenuAnchorViewBuilder implements ViewBuilder, GroupViewBuilder {

    @Override
    public View createView(CellBuilder cellBuilder, Context context, JSONObject configuration, ViewGroup parent, ViewGroup.LayoutParams defaultLayout, int index) throws InvalidCellConfigurationException {
        final GroupViewAttributes groupAttributes = createGroupAttributes(context, configuration);
        final MenuAnchorViewGroup viewGroup = createViewGroup(context, groupAttributes);
        groupAttributes.apply(viewGroup, defaultLayout, ThemeBuilder.getInstance(context));
        GroupViewHelper.addSubviews(cellBuilder, this, groupAttributes.getSubviews(), viewGroup, index);

        // This check runs after the subviews are added. Only a configuration whose subviews add no
        // child gets the default icon, whose tint comes from the group's theme object.
        if (viewGroup.getChildCount() == 0) {
            viewGroup.addDefaultMenuAnchor(ThemeBuilder.getInstance(context), groupAttributes.getTheme());
        }

        return viewGroup;
    }

    @Override
    public MenuAnchorViewGroup createViewGroup(Context context, GroupViewAttributes groupAttributes) throws InvalidCellConfigurationException {
        return new MenuAnchorViewGroup(context);
    }

    @Override
    public GroupViewAttributes createGroupAttributes(Context context, JSONObject configuration) throws InvalidCellConfigurationException {
        return new MenuAnchorViewAttributes(context, configuration);
    }

    @Override
    public ChildAttributes createChildAttributes(Context context, JSONObject subview) {
        return new ContextMenuChildAttributes(context, subview);
    }


    private static class ContextMenuChildAttributes extends BaseChildAttributes{

        public ContextMenuChildAttributes(Context context, JSONObject configuration) {
            super(context, configuration);
        }

        @Override
        public ViewGroup.MarginLayoutParams createLayoutParams(Context context) {
            // The declared return type is MarginLayoutParams, but the parameters are built as
            // FrameLayout parameters because the parent is a FrameLayout subclass. Sizes start at
            // 0 before update fills them from the child attributes.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, getGravity());
            update(params);
            return params;
        }
    }
}
