/*
 * Lets a built child attach itself to a parent with given layout parameters.
 */
package se.lanteno.dynapp.view.layout;

import android.view.ViewGroup;

public interface SubView {
    void addToViewGroup(ViewGroup parent, ViewGroup.LayoutParams layoutParams);
    int getId();
}
