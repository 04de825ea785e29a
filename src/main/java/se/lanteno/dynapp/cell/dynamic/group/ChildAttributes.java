/*
 * Per-child layout contract: create fresh margin layout params, or update existing ones.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.view.ViewGroup;

public interface ChildAttributes {
    ViewGroup.MarginLayoutParams createLayoutParams(Context context);

    void update(ViewGroup.MarginLayoutParams params);
}
