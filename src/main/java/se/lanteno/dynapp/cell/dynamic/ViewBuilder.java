/*
 * Contract for building a view from its JSON config under a parent, with the given layout params
 * and id, failing on an invalid cell configuration.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public interface ViewBuilder
{
    View createView(CellBuilder cellBuilder, Context context, JSONObject viewConfig, ViewGroup parent,
                    ViewGroup.LayoutParams params, int id) throws InvalidCellConfigurationException;
}
