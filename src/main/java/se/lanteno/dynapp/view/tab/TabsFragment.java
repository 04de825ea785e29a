/*
 * Shows a JSON menu, loaded from this fragment's content data item, as tabs plus an options menu.
 * Entries whose action starts with "view-" and can be built become tab pages. Other handleable
 * actions become options-menu entries, and anything that cannot be handled is dropped. onCreate
 * fills both lists, onCreateView inflates the layout and calls configure to attach adapter, tabs
 * and theme, and onGroupChanged repeats both steps. Selecting a page resets the parallax header
 * unless that page is a cell wrapper.
 */
package se.lanteno.dynapp.view.tab;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.menu.MenuItem;
import se.lanteno.dynapp.parallax.ParallaxTabView;
import se.lanteno.dynapp.util.ColorUtil;
import se.lanteno.dynapp.view.CellWrapperFragment;
import se.lanteno.dynapp.view.DynappBaseFragment;
import se.lanteno.dynapp.view.DynappIconPagerAdapter;

public class TabsFragment extends DynappBaseFragment implements ViewPager.OnPageChangeListener {
    public static class Creator implements ViewCreator {
        @Override
        public TabsFragment create(Action action) {
            return DynappBaseFragment.prepareFragment(new TabsFragment(), action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.MASTER;
        }
    }

    private static final String TAG = TabsFragment.class.getSimpleName();
    private static final String PAGER_STATE = "pagerState";

    private ParallaxTabView parallaxTabView;
    private ViewPager pager;
    private DynappTabLayout tabLayout;
    /**
     * Pages in menu order. The adapter holds this same list.
     */
    private List<MenuItem> tabItems = new ArrayList<>();
    /**
     * Non-view actions, indexed by options-menu id minus two.
     */
    private List<MenuItem> menuItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        populateItems();
    }

    private void populateItems() {
        // Clearing first keeps a repeat call from onGroupChanged from duplicating entries.
        tabItems.clear();
        menuItems.clear();

        try {
            String content = getContentDataItem();
            List<MenuItem> menu = MenuItem.parse(getActivity(), new JSONArray(getDataProvider().getString(content)));
            for (MenuItem item : menu) {
                // The null check has to come first because the next test calls startsWith on the
                // action.
                if (item.getAction() != null && ActionHandlerFactory.getInstance(getActivity()).canHandle(getActivity(), item.getAction())) {
                    if (item.getAction().startsWith("view-")) {
                        if (UIBuilderFactory.getInstance(getActivity()).canHandleView(getActivity(), item.getAction())) {
                            tabItems.add(item);
                        } else {
                            Log.w(TAG, "Hiding unknown view " + item.getAction());
                        }
                    } else {
                        menuItems.add(item);
                    }
                } else {
                    Log.w(TAG, "Ignoring " + item.getTitle() + ", " + item.getAction());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load configuration", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup contentView = (ViewGroup)containerView.findViewById(R.id.content);
        View view = inflater.inflate(R.layout.tabs, contentView, true);
        parallaxTabView = (ParallaxTabView)view.findViewById(R.id.parallaxTabView);
        pager = (ViewPager) view.findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(this);
        tabLayout = (DynappTabLayout) view.findViewById(R.id.pageIndicator);

        // The views must already be assigned here, because configure uses pager and tabLayout.
        configure();

        return addHeaderAndFooter(containerView);
    }

    private void configure() {
        // A new adapter on every call means a group change rebuilds all pages from the refilled
        // tabItems.
        pager.setAdapter(new TabsAdapter(getActivity(), getChildFragmentManager(), tabItems));
        // This recreates the tabs from the adapter's titles. It has to run before theme, because
        // addIcons looks tabs up by position.
        tabLayout.setupWithViewPager(pager);

        theme();

        // The options menu is only requested when there are non-view entries.
        setHasOptionsMenu(!menuItems.isEmpty());
    }

    private void theme() {
        Theme theme = getTheme();
        // Selected tabs use the opaque text color, the others a partially transparent one.
        int selected = ColorUtil.replaceAlpha(theme.getColor("tabText"), 255);
        // An alpha of 179 out of 255 is about 70 % opacity for unselected tabs.
        int color = ColorUtil.replaceAlpha(theme.getColor("tabText"), 179);
        tabLayout.setBackgroundColor(theme.getColor("tabBackground"));
        tabLayout.setTabTextColors(color, selected);
        tabLayout.setSelectedTabIndicatorColor(theme.getColor("tabMarker"));
        tabLayout.addIcons(getIcons(), color, selected);
    }

    /**
     * Returns null when the adapter cannot supply icons, and addIcons ignores a null list.
     * Otherwise it returns one entry per page, possibly null, so the indexes stay aligned with the
     * tabs.
     */
    private List<Drawable> getIcons() {
        PagerAdapter adapter = pager.getAdapter();
        List<Drawable> icons = null;
        if ((adapter != null) && (adapter instanceof DynappIconPagerAdapter)) {
            icons = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                // The pixel size comes from UI.dpToPx applied to ICON_SIZE and is used for both
                // width and height.
                int size = UI.dpToPx(getContext(), DynappTabLayout.ICON_SIZE);
                icons.add(((DynappIconPagerAdapter) adapter).getIcon(i, size, size));
            }
        }
        return icons;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the pager's own saved state under PAGER_STATE in the fragment's bundle.
        outState.putParcelable(PAGER_STATE, pager.onSaveInstanceState());
    }

    @Override
    public void onGroupChanged(String group) {
        super.onGroupChanged(group);

        populateItems();
        configure();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem item = menuItems.get(i);
            // Menu item ids are offset by two from the item index.
            int id = i + 1 + 1;
            // Skips ids already in the menu, so a repeated menu creation does not add duplicates.
            if (menu.findItem(id) == null) {
                menu.add(Menu.NONE, id, Menu.NONE, item.getTitle());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Reverses the offset of two, so id 2 maps to index 0. Ids below 2 or past the list go to
        // the superclass.
        int id = item.getItemId() - 1 - 1;
        if ((id >= 0) && (id < menuItems.size())) {
            MenuItem menuItem = menuItems.get(id);
            menuItem.handle(getActivity(), getOriginAffinity());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean useParallaxLayout() {
        return true;
    }

    @Override
    protected ViewGroup getParallaxViewGroup() {
        // Stays null until onCreateView has run.
        return parallaxTabView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The cast assumes the adapter that configure installed. The fragment for the position is
        // built only to check its type.
        TabsAdapter adapter = (TabsAdapter)pager.getAdapter();
        Fragment f = adapter.getItem(position);
        if (!(f instanceof CellWrapperFragment)) {
            parallaxTabView.resetParallax();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
