/*
 * Adds nothing to GroupViewAttributes and gives stack groups their own attribute type for
 * StackViewBuilder.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;

import org.json.JSONObject;

public class StackViewAttributes extends GroupViewAttributes {
    public StackViewAttributes(Context context, JSONObject configuration) {
        super(context, configuration);
    }
}
