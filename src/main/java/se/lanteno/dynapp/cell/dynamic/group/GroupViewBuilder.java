/*
 * GroupViewHelper relies on this contract: parse the group's attributes, create the empty
 * ViewGroup, and turn each child's JSON into attributes that produce layout params suited to that
 * group.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;

public interface GroupViewBuilder {
    GroupViewAttributes createGroupAttributes(Context context, JSONObject jsonObject) throws
        InvalidCellConfigurationException;

    ViewGroup createViewGroup(Context context, GroupViewAttributes attr) throws
        InvalidCellConfigurationException;

    ChildAttributes createChildAttributes(Context context, JSONObject jsonObject);
}
