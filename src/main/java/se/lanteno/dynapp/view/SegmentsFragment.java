/*
 * Shows the views listed in the configuration's "views" array as swipeable pages, with a row of
 * segment buttons in the toolbar that follows the current page. onCreateView inflates the pager
 * and builds its adapter from "views", then builds one segment button per entry from the same
 * array. Clicking a button moves the pager, and onPageSelected checks the matching button, so page
 * position and button index must stay equal. Configured "menu" entries become action bar items
 * whose ids map back into the shared items list. The visible page gets the first chance to handle
 * a back press.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.OnBackPressedListener;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.menu.MenuItem;
import se.lanteno.dynapp.views.SegmentedRadioButton;
import se.lanteno.dynapp.views.SegmentedRadioGroup;

public class SegmentsFragment extends DynappBaseFragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = SegmentsFragment.class.getSimpleName();

    private ViewPager viewPager;
    private ViewAdapter adapter;
    private SegmentedRadioGroup segmentedGroup;
    /**
     * Menu items parsed from the configuration; the item at index i has menu id i + 1. Null until
     * onCreateOptionsMenu has parsed a menu.
     */
    private List<MenuItem> items;

    /*
     * Creator
     */
	public static class Creator implements ViewCreator {
        @Override
		public ViewAffinity defaultAffinity() {
			return ViewAffinity.MASTER;
		}

        @Override
		public SegmentsFragment create(Action action) {
			SegmentsFragment f = new SegmentsFragment();
			return prepareFragment(f, action);
		}
	}

    /*
     * OnBackPressedListener
     */
    @Override
    public boolean onBackPressed() {
        // The back press goes to the visible page first. getFragment gives null when the page was
        // not instantiated yet or has been collected, and then the base handling applies.
        Fragment active = adapter.getFragment(viewPager.getCurrentItem());
        if (active instanceof OnBackPressedListener) {
            return ((OnBackPressedListener) active).onBackPressed();
        }
        return super.onBackPressed();
    }

    /*
     * OnPageChangeListener
     */
    @Override
	public void onPageScrollStateChanged(int state) {}

    @Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
	public void onPageSelected(int position) {
        // Keeps the pager and the segment buttons in step from either side. The pager position is
        // only set when it differs, and a button is only checked when it is not checked yet. The
        // child at a position is the button for that page because buttons are added in "views"
        // order, and getChildAt gives null for a position with no button.
        if (viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position, true);
        }
        // segmentedGroup is still null when updateContent selects the default page during the
        // first onCreateView, because updateToolbar runs after it.
        if (segmentedGroup != null) {
            RadioButton button = (RadioButton) segmentedGroup.getChildAt(position);
            if (button != null && !button.isChecked()) {
                button.setChecked(true);
            }
        }
    }
	
    /*
     * Menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        JSONObject configuration = getConfiguration();
        if (configuration == null) {
            return;
        }

        // Try to parse menu from json array or load it from another file
        JSONArray jsonItems;
        // "menu" may be an inline array or a string path to a file read through the data provider.
        // If it is neither, the method returns after the base items and adds nothing.
        try {
            jsonItems = configuration.getJSONArray("menu");
        } catch (JSONException e1) {
            try {
                String menuPath = configuration.getString("menu");
                jsonItems = new JSONArray(getDataProvider().getString(menuPath));
            } catch (JSONException e2) {
                return;
            } catch (IOException e2) {
                Log.e(TAG, "Could not load menu from file", e2);
                return;
            }
        }

        items = MenuItem.parse(getActivity(), jsonItems);

        // Binder used to load the item icons
        ContentBinder contentBinder = new ContentBinder(new JSONArray());
        // Icons are resolved with this fragment's own affinity. The binder starts from an empty
        // bindings array because it is only used to load images.
        contentBinder.setOriginAffinity(getDynappAction().getAffinity());

        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);

            // Ids start at 1, so the first item gets id 1 and the third gets id 3.
            // onOptionsItemSelected subtracts one to find the list entry.
            android.view.MenuItem menuItem = menu.add(Menu.NONE, i + 1, Menu.NONE, item.getTitle());

            try {
                Drawable icon = contentBinder.getImage(getActivity(), item.getIcon());
                menuItem.setIcon(icon);
            } catch (IOException e) {
                Log.e(TAG, "Could not load icon for item: " + item, e);
            }
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /*
     * Option handling
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // First try if it's a menu item
        int index = item.getItemId() - 1;
        // Ids that do not map to a parsed item fall through to the base handling, as do all ids
        // when no menu was parsed. For example, with two items, id 5 gives index 4, which is out
        // of range.
        if (items == null || index < 0 || index >= items.size()) {
            return super.onOptionsItemSelected(item);
        }

        MenuItem menuItem = items.get(index);
        return menuItem.handle(getActivity(), getOriginAffinity());
    }

    /*
     * Body view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // With attachToRoot set, inflate returns the content container itself, which then holds
        // the inflated layout, so the pager is found under it.
        View content = inflater.inflate(R.layout.segments, (ViewGroup) v.findViewById(R.id.content), true);

        viewPager = (ViewPager) content.findViewById(R.id.viewPager);
        // The listener is registered before updateContent so that selecting the default page
        // already goes through onPageSelected.
        viewPager.setOnPageChangeListener(this);

        updateContent();
        updateToolbar();

        // Tell android that we want to add options menu...
        setHasOptionsMenu(true);

        v = addHeaderAndFooter(v);
        return v;
    }

    /*
     * Tool bar with segments
     */
    private void updateToolbar() {
        // Any segment control left from an earlier call is removed first, found by the id the
        // group gets below, so the toolbar never shows two of them.
        Toolbar toolbar = getActionBarToolbar();

        // remove old view if present
        View view = toolbar.findViewById(R.id.segmentedController);
        if (view != null) {
            toolbar.removeView(view);
        }

        JSONObject configuration = getConfiguration();
        if (configuration == null) {
            return;
        }

        try {
            // Sizes are given in dp and converted to pixels. Icons are resized to the button's
            // minimum height and width, each less padding on both sides; in dp that is 33 − 10 =
            // 23 and 70 − 10 = 60.
            int padding = UI.dpToPx(getActivity(), 5);
            int minHeight = UI.dpToPx(getActivity(), 33);
            int minWidth = UI.dpToPx(getActivity(), 70);
            // getJSONArray throws when "views" is missing or not an array, which ends in the catch
            // below, so no control is built. An empty array returns with no control either.
            JSONArray views = configuration.getJSONArray("views");
            int n = views.length();
            if (n == 0) {
                return;
            }

            ContentBinder contentBinder = new ContentBinder(new JSONArray());
            contentBinder.setOriginAffinity(getOriginAffinity());

            // Create the group
            segmentedGroup = new SegmentedRadioGroup(getActivity());
            segmentedGroup.setId(R.id.segmentedController);
            segmentedGroup.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < n; i++) {
                JSONObject ob = views.getJSONObject(i);
                String iconPath = ob.optString("icon");

                Drawable icon = null;
                if (!TextUtils.isEmpty(iconPath)) {
                    try {
                        icon = contentBinder.getImage(getActivity(), iconPath);
                        icon = UI.resizeDrawable(getResources(), icon, minHeight - (padding*2), minWidth - (padding*2));
                    } catch (IOException e) {
                        Log.e(TAG, "Could not load iconName", e);
                    }
                }
                // Setup the button
                SegmentedRadioButton button = new SegmentedRadioButton(getActivity());
                // Buttons get ids 0 to n − 1, but the click handler finds the page by child
                // position, not by id.
                button.setId(i);
                // A transparent button drawable hides the radio circle, so only the icon or the
                // text shows.
                button.setButtonDrawable(android.R.color.transparent);
                if (icon != null) {
                    // Set the drawable
                    button.setIconDrawable(icon);
                    button.setText("");
                } else {
                    // Set the title text
                    CharSequence title = ValueResolver.getValue(getActivity(), ob.optString("title"), null);
                    button.setText(title);
                }

                // This is the same "default" flag that updateContent uses to choose the first
                // page, so the checked button and the initial page match.
                boolean useAsDefault = ob.optBoolean("default", false);
                if (useAsDefault) {
                    button.setChecked(true);
                }
                button.setPadding(padding, 0, padding, 0);
                button.setGravity(Gravity.CENTER);
                button.setMinHeight(minHeight);
                button.setMinWidth(minWidth);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moving the pager calls onPageSelected, which then leaves the already
                        // checked button as it is.
                        int index = segmentedGroup.indexOfChild(v);
                        viewPager.setCurrentItem(index, true);
                    }
                });
                segmentedGroup.addView(button);
            }
            // Called once, after every button has been added to the group.
            segmentedGroup.updateBackground();

            segmentedGroup.setGravity(Gravity.CENTER);

            // Setup the container
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // The hosting activity must be an AppCompatActivity with a support action bar;
            // otherwise the cast or the call fails.
            activity.getSupportActionBar().setCustomView(segmentedGroup,
                    new Toolbar.LayoutParams(
                            Toolbar.LayoutParams.WRAP_CONTENT,
                            Toolbar.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER));

        } catch (JSONException e) {
            Log.e(TAG, "No views defined");
        }
    }

    private void updateContent() {
        JSONObject configuration = getConfiguration();
        if (configuration == null) {
            Log.w(TAG, "Views are not configured");
            // Without configuration the adapter gets null views, which gives zero pages.
            adapter = new ViewAdapter(getActivity(), getChildFragmentManager(), null);
            viewPager.setAdapter(adapter);
        } else {
            JSONArray views = configuration.optJSONArray("views");
            adapter = new ViewAdapter(getActivity(), getChildFragmentManager(), views);
            viewPager.setAdapter(adapter);
            // Asks the activity to rebuild the options menu, so that onCreateOptionsMenu runs
            // against this configuration.
            getActivity().supportInvalidateOptionsMenu();

            // The first entry flagged "default" becomes the start page, and entries that are not
            // objects are skipped. For example, [a, b(default), c(default)] starts on page 1; with
            // no flag the pager starts on page 0.
            int current = 0;
            if (views != null) {
                for (int i = 0; i < views.length(); i++) {
                    try {
                        boolean useAsDefault = views.getJSONObject(i).optBoolean("default", false);
                        if (useAsDefault) {
                            current = i;
                            break;
                        }
                    } catch (JSONException e) {
                        // fall through
                    }
                }
            }
            viewPager.setCurrentItem(current, false);
        }
    }

    @Override
    protected boolean displayBehindActionbar() {
        return true;
    }

    /*
     * Adapter
     */
    private class ViewAdapter extends FragmentPagerAdapter {
        /**
         * Weak references by position let onBackPressed reach the live page fragment without
         * keeping pages alive that the manager has dropped.
         */
        private final SparseArray<WeakReference<Fragment>> fragments;
        private final JSONArray views;
        private final Context context;

        public ViewAdapter(Context context, FragmentManager fm, JSONArray views) {
            super(fm);
            this.views = views;
            this.context = context;
            this.fragments = new SparseArray<>();
        }

        public Fragment getFragment(int position) {
            WeakReference<Fragment> ref = fragments.get(position);
            return ref != null ? ref.get() : null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The super call either reuses a fragment the child manager already holds or calls
            // getItem, and either result is recorded here.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, new WeakReference<>(f));
            return f;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page is built with this fragment's affinity rather than the default affinity
            // of its own view type.
            ViewAffinity affinity = getDynappAction().getAffinity();

            Fragment f = null;
            try {

                // getItem is only called for positions below getCount, which is 0 when views is
                // null, so views is never null here.
                Action.Builder builder = new Action.Builder().fromJson(getActivity(), views.getJSONObject(position), null);
                Action action = builder.setAffinity(affinity).build(context);

                f = UIBuilderFactory.getInstance(context).createFragment(action);
            } catch (JSONException e) {
                Log.e(TAG, "Could not create fragment: " + views.opt(position), e);
            }

            // A JSON error or a view type the factory cannot build both leave f null, so each page
            // falls back to an empty fragment and the pager never gets null.
            if (f == null) {
                f = EmptyFragment.newInstance(affinity);
            }

            // Pages are also recorded in instantiateItem, since FragmentPagerAdapter reuses
            // fragments it already holds without calling getItem.
            fragments.put(position, new WeakReference<>(f));

            return f;
        }

        @Override
        public int getCount() {
            return views != null ? views.length() : 0;
        }
    }
}
