/*
 * Wraps an already built View as a SubView; adding it applies the given layout parameters before
 * inserting the view into the parent.
 */
package se.lanteno.dynapp.view.layout;

import android.view.View;
import android.view.ViewGroup;

public class ViewSubView implements SubView {
    private View view;

    public ViewSubView(View view) {
        this.view = view;
    }

    @Override
    public void addToViewGroup(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        view.setLayoutParams(layoutParams);
        parent.addView(view);
    }

    @Override
    public int getId() {
        // Yields 0 when no view was supplied.
        return view != null ? view.getId() : 0;
    }
}
