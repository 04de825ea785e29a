/*
 * Places a fragment into a parent ViewGroup through a FrameLayout container created for it. The
 * constructor fixes a generated view id and a tag. addToViewGroup adds the container with that id
 * to the parent, then commits a transaction that puts the fragment into the container. The
 * container is added first so that the fragment manager can find it by id.
 */
package se.lanteno.dynapp.view.layout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.UUID;

import se.lanteno.dynapp.util.AppUtil;

public class FragmentSubView implements SubView {

    private final FragmentManager fragmentManager;
    private final Fragment fragment;
    private final String tag;
    private int id;

    public FragmentSubView(FragmentManager fragmentManager, Fragment fragment, String tag) {

        this.fragmentManager = fragmentManager;
        this.fragment = fragment;

        // A null tag is replaced by a random UUID string, so the fragment always has a tag.
        if (tag == null) {
            tag = UUID.randomUUID().toString();
        }

        this.tag = tag;

        // The id is fixed at construction, so getId gives the same value before and after the view
        // is added.
        id = AppUtil.generateViewId();
    }

    @Override
    public void addToViewGroup(ViewGroup viewGroup, ViewGroup.LayoutParams layoutParams) {

        FrameLayout container = new FrameLayout(viewGroup.getContext());
        container.setLayoutParams(layoutParams);
        container.setId(id);

        viewGroup.addView(container);

        // replace removes any fragment already in this container before adding this one.
        fragmentManager
                .beginTransaction()
                .replace(container.getId(), fragment, tag)
                .commit();
    }

    @Override
    public int getId() {
        return id;
    }
}
