/*
 * Shows a popup list of collection items each time an attached view is clicked, and runs the
 * configured item action for the chosen row. One ContextMenuAdapter, backed by a
 * CollectionController, is shared by every popup the menu opens, so configuration and content
 * updates reach them all through reload. Row views come from the controller's "cell" layout with a
 * default layout as fallback. Row heights come from a per-row binding or a static layout value.
 * The selection given at construction is added to every action the menu runs.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.group.MenuAnchor;
import se.lanteno.dynapp.content.Content;

public class ContextMenu {

    private static final String TAG = ContextMenu.class.getSimpleName();
    private int menuWidth;
    /**
     * This adapter is created once in the constructor and reused by each popup, so its controller
     * starts resolving configuration when the menu is built, not on first click.
     */
    private BaseAdapter menuAdapter;

    /**
     * Construct a context menu {@link ListPopupWindow} to display and attach individually to each of the items
     * to display.
     *
     * @param menuAnchor a {@link MenuAnchor} to anchor the menu to
     * @param context the context to resolve resources
     * @param config the configuration of the collection
     * @param content the current content of entries in the collection
     * @param selection the selection object for the menu list
     */
    public ContextMenu(MenuAnchor menuAnchor, Context context, String config, String content, Content selection) {
        menuAdapter = new ContextMenuAdapter(context, config, content, selection);
        // The width is read from the anchor once, at construction; later changes to the anchor's
        // menu width are not picked up.
        menuWidth = menuAnchor.getMenuWidth();
    }

    /**
     * Attach the view to a context menu.
     *
     * @param view         the View to attach to.
     */
    public void attach(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ListPopupWindow is created on every click; only the adapter and the width
                // are shared between popups.
                final ListPopupWindow popupList = new ListPopupWindow(v.getContext());
                popupList.setAnchorView(v);
                popupList.setAdapter(menuAdapter);
                popupList.setWidth(menuWidth);
                popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The popup's adapter is this menu's ContextMenuAdapter, which implements
                        // CollectionPresenter, so the item action runs before the popup is
                        // dismissed.
                        if (parent.getAdapter() instanceof CollectionPresenter) {
                            ((CollectionPresenter) parent.getAdapter()).handleItemAction(position);
                        }
                        popupList.dismiss();
                    }
                });
                popupList.show();
            }
        });
    }

    /**
     * Feeds the popup rows and acts as the presenter that its own CollectionController calls back
     * on configuration and content changes.
     */
    private class ContextMenuAdapter extends BaseAdapter implements CollectionPresenter {

        private final Context context;
        private final CollectionController controller;
        private final Content selection;
        private int rowHeight;
        private JSONObject rowHeightBinding;

        public ContextMenuAdapter(Context context, String config, String collectionContent, Content selection) {
            this.context = context;
            this.selection = selection;
            controller = new CollectionController(this, context, config, collectionContent);
        }

        @Override
        public void reload() {
            // Row height settings are re-read before the views refresh, so a new layout
            // configuration also changes row heights.
            updateRowHeight();
            notifyDataSetChanged();
        }

        @Override
        public void handleItemAction(int position) {
            // A null action means no "itemaction" could be resolved from the configuration, and
            // then the click does nothing.
            Action action = controller.getItemAction(position);
            if (action != null) {
                // add the selection to the action
                action = new Action.Builder()
                        .fromAction(action)
                        .setSelection(selection)
                        .build(context);
                action.handle(context);
            }
        }

        @Override
        public int getCount() {
            // A null content list, such as one whose content could not be read, counts as an empty
            // menu.
            return controller.getContentList() != null ? controller.getContentList().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return controller.getContentList() != null ? controller.getContentList().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Content cellContent = controller.getContentList().get(position);
            if (convertView == null) {
                // A recycled view keeps the cell layout chosen for its first row. Only the row
                // height and bindings are redone for the new row.
                convertView = controller.getView(cellContent, "cell", parent, R.layout.celldefault);
            }
            // set a row height if requested in layout
            applyRowHeight(convertView, cellContent);
            controller.bindView(convertView, cellContent);
            return convertView;
        }

        private void applyRowHeight(View convertView, Content cellContent) {
            // A height of 0 or less leaves the view's own layout height unchanged.
            int rowHeight = getRowHeight(cellContent);
            if (rowHeight > 0) {
                ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                layoutParams.height = rowHeight;
                convertView.setLayoutParams(layoutParams);
            }
        }

        private int getRowHeight(Content cellContent) {
            // A "rowheight" binding object takes priority over the static value. For example, a
            // bound value of "48" becomes UI.dpToPx(48). An unparsable number logs an error and
            // falls back to the static height.
            if (rowHeightBinding != null) {
                String rowHeightDpStr = ValueResolver.getValue(context, rowHeightBinding, cellContent);
                try {
                    double rowHeightDp = Double.parseDouble(rowHeightDpStr);
                    return UI.dpToPx(context, rowHeightDp);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Could not resolve row height");
                }
            }
            // return static row height defined in layout configuration
            return rowHeight;
        }

        private void updateRowHeight() {
            if (controller.getLayoutConfiguration() != null) {
                JSONObject layoutConfig = controller.getLayoutConfiguration();
                // The same "rowheight" key is read two ways: as an object it becomes the binding,
                // as a number it becomes the static height in pixels. A value of 0 or less gives
                // 0, meaning no override. Without a layout configuration, the previous values are
                // kept.
                rowHeightBinding = layoutConfig.optJSONObject("rowheight");
                double staticRowHeight = layoutConfig.optDouble("rowheight", 0);
                rowHeight = staticRowHeight > 0 ? UI.dpToPx(context, staticRowHeight) : 0;
            }
        }
    }
}
