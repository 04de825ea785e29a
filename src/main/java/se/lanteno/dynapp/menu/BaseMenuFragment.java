/*
 * Builds a list or grid menu screen from a JSON array stored under the fragment's content data
 * item, turning each entry into a MenuItem shown through a MenuItemAdapter. onCreateView inflates
 * the subclass's menu layout into the base container, builds the adapter and registers an
 * unread-count listener, which onDestroyView unregisters. A group change or an unread-count change
 * rebuilds the whole adapter through reloadAdapter, which swaps it in while keeping the scroll
 * position. A click looks up the tapped MenuItem in the current adapter and runs it with the
 * fragment's origin affinity. Subclasses supply the cell and menu layouts and may override the
 * theme color, font and tile-mode keys.
 */
package se.lanteno.dynapp.menu;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UnreadCountHandler;
import se.lanteno.dynapp.util.UIUtil;
import se.lanteno.dynapp.view.DynappBaseFragment;

/**
 * Base class for configurable list menu fragments
 * 
 */
public abstract class BaseMenuFragment extends DynappBaseFragment implements AdapterView.OnItemClickListener,
        OnGroupChanged {

    private static final String TAG = BaseMenuFragment.class.getSimpleName();
    
    private BaseAdapter adapter;
    private AbsListView menu;
    /**
     * Both a count change and an item state change rebuild the whole adapter, so badges are
     * redrawn from freshly parsed data rather than patched in place.
     */
    private UnreadCountHandler unreadCountHandler = new UnreadCountHandler() {
        @Override
        public void countChanged(Set<String> dataItems) {
            reloadAdapter();
        }

        @Override
        public void itemStateChanged(String item) {
            reloadAdapter();
        }
    };

    protected abstract int getCellLayout();

    protected abstract int getMenuLayout();

    /**
     * Registers for updates on the content data item, parses its value as a JSON array of menu
     * items and wraps the adapter in the configured animation. Every exception inside is logged
     * and turned into a null result, so callers receive null instead of a thrown error and then
     * install an empty menu.
     */
    protected BaseAdapter createAdapter() throws Exception {
        String content = getContentDataItem();
        BaseAdapter adapter;
        try {
            // Listening on the content item within contentGroup is what later delivers changes to
            // onGroupChanged, which reloads this menu.
            DataProvider.listenFor(getActivity(), contentGroup, content);
            List<MenuItem> menuItems = MenuItem.parse(getActivity(), new JSONArray(getDataProvider().getString(content)));
            updateUnreadCountItems(menuItems);
            adapter = new MenuItemAdapter(getActivity(), getDataProvider(), menuItems, getCellLayout(),
                    getBackgroundColorKey(), getTitleColorKey(), getSubtitleColorKey(), getTileMode(), getTitleFont(),
                    getSubtitleFont(), getRowHeight());
            // Animation wrapping needs the target view, so without one the unwrapped adapter is
            // returned.
            if (menu != null) {
                adapter = UIUtil.addAnimation(adapter, getConfigString("animation"), menu);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to load content " + content, ex);
            adapter = null;
        }
        return adapter;
    }

    /**
     * Rebuilds the set of watched unread-count keys from scratch on every load, so keys from items
     * that are no longer in the menu stop triggering reloads. Only items whose badge type is
     * UNREAD_COUNT contribute, each adding its badge value as a key.
     */
    private void updateUnreadCountItems(List<MenuItem> menuItems) {
        unreadCountHandler.clear();
        for (MenuItem item : menuItems) {
            if (item.hasBadge() && BadgeType.UNREAD_COUNT.equals(item.getBadgeType())) {
                unreadCountHandler.add(item.getBadgeValue());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = super.onCreateView(inflater, container, savedInstanceState);
        // The menu layout is attached into the container's content view, and its child with id
        // menu must be an AbsListView or the cast below fails.
        View view = inflater.inflate(getMenuLayout(), (ViewGroup) containerView.findViewById(R.id.content), true);
        menu = (AbsListView) view.findViewById(R.id.menu);
        
        try {
            // createAdapter already catches its own failures, so this catch only covers its
            // declared exception.
            adapter = createAdapter();
        } catch (Exception ex) {
            Log.d(TAG, "Unable to load configuration" + getParameter(), ex);
        }
        // Runs even when adapter is null, which leaves the menu with no rows.
        setAdapter(menu, adapter);
        menu.setOnItemClickListener(this);
        // Registered only after the first adapter exists, so a count change always has a menu to
        // reload into; it stays registered until onDestroyView.
        unreadCountHandler.register(getActivity());
        return addHeaderAndFooter(containerView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unreadCountHandler.unregister(getActivity());
    }

    /**
     * Replaces the adapter on a ListView or GridView and reestablishes state
     * position (for scrolling views)
     */
    private static void setAdapter(AbsListView listView, BaseAdapter adapter) {
        // Captures the old adapter, the saved view state and the top row's position and pixel
        // offset before the swap. For example, with row 5 first visible and its top scrolled 20 px
        // above the edge, listPosition is 5 and itemPosition is -20, and setSelectionFromTop(5,
        // -20) restores that exact spot.
        ListAdapter oldAdapter = listView.getAdapter();
        Parcelable state = listView.onSaveInstanceState();
        View itemView = listView.getChildAt(0);
        int listPosition = listView.getFirstVisiblePosition();
        int itemPosition = itemView == null ? 0 : itemView.getTop();

        // Only GridView and ListView receive the new adapter; any other AbsListView subclass keeps
        // its current one.
        if (listView instanceof GridView) {
            ((GridView) listView).setAdapter(adapter);
        } else if (listView instanceof ListView) {
            ((ListView) listView).setAdapter(adapter);
        }
        listView.onRestoreInstanceState(state);

        // Repositioning is only required when replacing an existing list view.
        if (listView instanceof ListView && oldAdapter != null) {
            ((ListView) listView).setSelectionFromTop(listPosition, itemPosition);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Reads the adapter field, which reloadAdapter replaces, so the position is looked up in
        // the most recently parsed item list.
        MenuItem item = (MenuItem) adapter.getItem(position);
        item.handle(getActivity(), getOriginAffinity());
    }

    protected String getTitleColorKey() {
        return "menuTitle";
    }

    protected String getSubtitleColorKey() {
        return "menuSubtitle";
    }

    protected String getBackgroundColorKey() {
        return "menuBackground";
    }

    /**
     * ListMenuFragment keeps this stretched background mode, while GridMenuFragment switches to
     * TILE.
     */
    protected String getTileMode() {
        return MenuItemAdapter.STRETCH_Y_TILE_X;
    }

    protected String getTitleFont() {
        return "menuTitle";
    }

    protected String getSubtitleFont() {
        return "menuSubtitle";
    }

    /**
     * Reloads the content data item.
     */
    @Override
    public void onGroupChanged(String group) {
        reloadAdapter();
    }

    /**
     * A null result from createAdapter still replaces the old adapter, so the menu stays empty
     * until a later reload succeeds.
     */
    private void reloadAdapter() {
        try {
            adapter = createAdapter();
        } catch (Exception ex) {
            Log.e(TAG, "Could not reload content", ex);
        }
        setAdapter(menu, adapter);
    }

    @Override
    protected AbsListView getAbsListView() {
        return menu;
    }

    @Override
    protected boolean useParallaxLayout() {
        return true;
    }

    /**
     * The "rowheight" value is in dp; a missing key or a missing layout configuration gives 0,
     * which MenuItemAdapter treats as keeping the layout's own height.
     */
    private int getRowHeight() {
        JSONObject layoutConfiguration = getLayoutConfiguration();
        return layoutConfiguration != null ? layoutConfiguration.optInt("rowheight", 0) : 0;
    }

}
