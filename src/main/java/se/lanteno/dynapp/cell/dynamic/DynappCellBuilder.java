/*
 * Loads JSON cell definitions through DataProvider and turns named cells into Android views.
 * updateConfiguration reads root.json and follows its "dynamiccells" entry. It then loads the
 * shared classes and walks each section, such as cells, pages and badges. Each cell has its
 * imports and classes expanded by LayoutPreprocessor and is tagged with its section under TYPE.
 * createCell looks a cell up by name and builds a page card, a badge container or a plain view;
 * createView picks a ViewBuilder by each item's "type" and passes this object along so builders
 * can build nested items. A group change reloads everything and reports which cell names differ
 * from before.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.cell.PageCardEmpty;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionViewBuilder;
import se.lanteno.dynapp.cell.dynamic.collection.SpinnerViewBuilder;
import se.lanteno.dynapp.cell.dynamic.content.ActivityIndicatorViewBuilder;
import se.lanteno.dynapp.cell.dynamic.content.CheckBoxViewBuilder;
import se.lanteno.dynapp.cell.dynamic.content.ImageViewBuilder;
import se.lanteno.dynapp.cell.dynamic.content.InputTextAreaViewBuilder;
import se.lanteno.dynapp.cell.dynamic.content.InputTextViewBuilder;
import se.lanteno.dynapp.cell.dynamic.content.RadioButtonViewBuilder;
import se.lanteno.dynapp.cell.dynamic.content.SwitchViewBuilder;
import se.lanteno.dynapp.cell.dynamic.content.TextViewBuilder;
import se.lanteno.dynapp.cell.dynamic.group.LinearViewBuilder;
import se.lanteno.dynapp.cell.dynamic.group.LoaderViewBuilder;
import se.lanteno.dynapp.cell.dynamic.group.MenuAnchorViewBuilder;
import se.lanteno.dynapp.cell.dynamic.group.ParallaxScrollViewBuilder;
import se.lanteno.dynapp.cell.dynamic.group.ScrollViewBuilder;
import se.lanteno.dynapp.cell.dynamic.group.StackViewBuilder;
import se.lanteno.dynapp.util.JSONUtil;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class DynappCellBuilder implements CellBuilder, OnGroupChanged {
    private static final String TAG = DynappCellBuilder.class.getSimpleName();

    /**
     * Key added to every stored cell configuration, holding the section the cell was read from; it
     * is separate from the per-view "type" key, so a section name and a view type never clash
     * inside one object.
     */
    public static final String TYPE = TAG + "TYPE";

    /**
     * View type names; the constructor maps each to its ViewBuilder, and createView looks them up
     * by an item's "type" value.
     */
    public static final String CONTEXT_MENU = "contextmenu";
    public static final String DROPDOWN     = "dropdown";
    public static final String IMAGE        = "image";
    public static final String INPUT_TEXT   = "inputtext";

    public static final String INPUT_TEXT_AREA  = "inputtextarea";
    public static final String TEXT             = "text";

    /**
     * Section key for page cards; createCell also compares a cell's TYPE against it to choose
     * createPageCard.
     */
    private static final String PAGE_CARDS       = "pagecards";

    public static final String LINEAR           = "linear";
    public static final String STACK            = "stack";
    public static final String SCROLL           = "scroll";
    public static final String PARALLAXSCROLL   = "parallaxscroll";
    public static final String LOADER           = "loader";

    public static final String COLLECTION       = "collection";

    public static final String ACTIVITY         = "activity";
    public static final String CHECKBOX         = "checkbox";
    public static final String RADIOBUTTON      = "radiobutton";
    public static final String TOGGLE           = "toggle";

    /**
     * Section keys in the dynamic cells JSON. updateConfiguration reads them in a fixed order, so
     * a cell name found in two sections ends up with the later section's configuration and TYPE.
     */
    private static final String VIEW_CELLS       = "viewcells";
    private static final String GRID_CELLS       = "gridcells";
    private static final String CELLS            = "cells";
    private static final String POPUPS           = "popups";
    private static final String PAGES            = "pages";
    private static final String BADGES           = "badges";
    private static final String COLLECTIONCELLS  = "collectioncells";

    private final Context appContext;
    /**
     * Random per-instance group name passed to every DataProvider read and registration made here.
     */
    private final String configGroup = UUID.randomUUID().toString();
    /**
     * Maps cell name to prepared configuration. It is replaced as a whole on each successful
     * reload and read by createCell, canCreateCell and viewHasThemeBackground.
     */
    private Map<String, JSONObject> cellConfigurations = new HashMap<>();
    private Map<String, ViewBuilder> viewBuilders = new HashMap<>();
    /**
     * Maps class name to template. It must be assigned before the sections are loaded, because
     * loadCells hands this field to each LayoutPreprocessor.
     */
    private Map<String, ViewTemplate> templates = new HashMap<>();

    /**
     * Registers for group changes and loads the configuration once, then registers the built-in
     * view types. Loading only prepares JSON, so it does not need the builders; they are used only
     * when views are created.
     */
    public DynappCellBuilder(Context context) {
        appContext = context.getApplicationContext();
        DataProvider.register(appContext, this, configGroup);
        updateConfiguration();
        register(LINEAR, new LinearViewBuilder());
        register(STACK, new StackViewBuilder());
        register(TEXT, new TextViewBuilder());
        register(IMAGE, new ImageViewBuilder());
        register(SCROLL, new ScrollViewBuilder());
        register(COLLECTION, new CollectionViewBuilder());
        register(PARALLAXSCROLL, new ParallaxScrollViewBuilder());
        register(INPUT_TEXT, new InputTextViewBuilder());
        register(INPUT_TEXT_AREA, new InputTextAreaViewBuilder());
        register(LOADER, new LoaderViewBuilder());
        register(ACTIVITY, new ActivityIndicatorViewBuilder());
        register(CHECKBOX, new CheckBoxViewBuilder());
        register(DROPDOWN, new SpinnerViewBuilder());
        register(RADIOBUTTON, new RadioButtonViewBuilder());
        register(TOGGLE, new SwitchViewBuilder());
        register(CONTEXT_MENU, new MenuAnchorViewBuilder());
    }

    /**
     * A later call for the same type replaces the earlier builder, which lets callers override a
     * built-in type.
     */
    public void register(String type, ViewBuilder builder) {
        viewBuilders.put(type, builder);
    }

    /**
     * Synchronized so that two reloads cannot interleave their reads and swaps. The new map is
     * built separately and assigned only at the end. This lets loadCells compare each cell against
     * the previous map, and a read or parse failure before the swap leaves the old cell map in
     * use.
     */
    private synchronized void updateConfiguration() {
        DataProvider provider = new DataProvider(appContext, configGroup);
        try {
            // root.json names the file that holds the sections; a missing file or a missing
            // "dynamiccells" key ends the reload in the catch blocks below.
            String root = provider.getString("root.json");
            String dynamicCells = new JSONObject(root).getString("dynamiccells");
            String positionsJson = provider.getString(dynamicCells);
            JSONObject object = new JSONObject(positionsJson);

            // Templates are assigned before the loop because every loadCells call builds its
            // preprocessor from this field.
            templates = loadTemplates(provider, object);

            Map<String, JSONObject> configurations = new HashMap<>();
            ArrayList<String> listToUpdate = new ArrayList<>();

            for (String key : new String[]{CELLS, GRID_CELLS, PAGES, POPUPS,
                                           VIEW_CELLS, PAGE_CARDS, BADGES, COLLECTIONCELLS}) {
                listToUpdate.addAll(loadCells(provider, configurations, object, key));
            }
            cellConfigurations = configurations;
            // Only names that are new or whose configuration changed are reported; cells that
            // disappeared are not in the list.
            notifyLayoutChanged(listToUpdate);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse configuration", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read configuration", e);
        }
    }

    private void notifyLayoutChanged(ArrayList<String> listToUpdate) {
        CellLayoutChangedHandler.notifyChanged(appContext, listToUpdate);
    }

    /**
     * The "classes" entry is either inline JSON text starting with "{" or the name of a file to
     * read. If that file cannot be read, the name itself is parsed, fails, and an empty map is
     * returned. Entries that are not objects are logged and skipped, and a missing or empty entry
     * gives an empty map.
     */
    private Map<String, ViewTemplate> loadTemplates(DataProvider provider, JSONObject object) {
        Map<String, ViewTemplate> templateCollection = new HashMap<>();
        String classes = object.optString("classes", null);

        if (!TextUtils.isEmpty(classes)) {
            if (!classes.startsWith("{")) {
                try {
                    classes = provider.getString(classes);
                } catch (IOException e) {
                    Log.e(TAG, "Could not load classes", e);
                }
            }
            JSONObject root;
            try {
                root = new JSONObject(classes);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to load classes", e);
                return templateCollection;
            }
            for (Iterator<String> iterator = root.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                try {
                    ViewTemplate template = new ViewTemplate(root.getJSONObject(key));
                    templateCollection.put(key, template);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to load class", e);
                }
            }
        }
        return templateCollection;
    }

    /**
     * Reads one section into resultMap and returns the names that need relayout. The section is
     * combined with its counterpart in the "tablet" block, on tablets only, and then with the one
     * in the "android" block, both through JSONUtil.merge. Each entry is either a file name to
     * read or an inline object. It is then preprocessed, stamped with the section under TYPE, and
     * compared with the previous map.
     */
    private List<String> loadCells(DataProvider provider, Map<String, JSONObject> resultMap, JSONObject object, String key) {
        JSONObject byType = object.optJSONObject(key);

        if (Environment.isTablet(appContext)) {
            JSONObject tablet = object.optJSONObject("tablet");
            if (tablet != null) {
                JSONObject byTypeOnTablet = tablet.optJSONObject(key);
                if (byTypeOnTablet != null) {
                    if (byType != null) {
                        byType = JSONUtil.merge(byTypeOnTablet, byType);
                    } else {
                        byType = byTypeOnTablet;
                    }
                }
            }
        }

        JSONObject android = object.optJSONObject("android");
        if (android != null) {
            JSONObject byTypeOnAndroid = android.optJSONObject(key);
            if (byTypeOnAndroid != null) {
                if (byType != null) {
                    byType = JSONUtil.merge(byTypeOnAndroid, byType);
                } else {
                    byType = byTypeOnAndroid;
                }
            }
        }
        ArrayList<String> listToUpdate = new ArrayList<>();
        if (byType != null) {
            Iterator<String> iterator = byType.keys();
            // One preprocessor per section, sharing a ViewImporter over the same provider and the
            // templates loaded just before.
            LayoutPreprocessor preprocessor = new LayoutPreprocessor(new ViewImporter(provider), templates);
            while (iterator.hasNext()) {
                String uuid = iterator.next();
                Object cellObject = byType.opt(uuid);

                JSONObject cellConfiguration = null;

                if (cellObject instanceof String) {
                    try {
                        String cellName = (String) cellObject;
                        String data = provider.getString(cellName);
                        cellConfiguration = new JSONObject(data);
                    } catch (IOException e) {
                        Log.e(TAG, "Could not load cell configuration", e);
                        // A file that cannot be read leaves the cell out of this load, and its
                        // name is handed to DataProvider.listenFor under this builder's group.
                        DataProvider.listenFor(appContext, configGroup, (String) cellObject);
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not parse cell configuration", e);
                    }
                } else if (cellObject instanceof JSONObject) {
                    cellConfiguration = (JSONObject) cellObject;
                }
                if (cellConfiguration != null) {
                    try {
                        cellConfiguration = preprocessor.prepare(cellConfiguration);
                    } catch (InvalidCellConfigurationException e) {
                        Log.e(TAG, "Could not prepare layout", e);
                        // A cell that fails to prepare, for example an import that cannot be
                        // resolved, is skipped and so is absent from the new map.
                        continue;
                    }
                    try {
                        cellConfiguration.put(TYPE, key);
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not add from");
                    }

                    // Compares against the map from the previous load, which stays in place until
                    // updateConfiguration swaps it.
                    JSONObject oldConfig = cellConfigurations.get(uuid);
                    try {
                        resultMap.put(uuid, cellConfiguration);
                        // The cell is stored before the comparison, so a comparison error still
                        // keeps it but leaves it off the update list. NON_EXTENSIBLE fails on
                        // added or missing fields but ignores array order, so reordering array
                        // elements alone does not mark a cell as changed. A cell seen for the
                        // first time has no old configuration and is always listed.
                        if (oldConfig == null ||
                            !JSONCompare.compareJSON(oldConfig, cellConfiguration, JSONCompareMode.NON_EXTENSIBLE).passed()) {
                            listToUpdate.add(uuid);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not compare configurations", e);
                    }
                }
            }
        }
        return listToUpdate;
    }

    /**
     * "margin" is either an object of per-side dp values, where a missing side is 0, or a single
     * number for all four sides. For example, {"margin":{"top":4}} sets the top margin to
     * dpToPx(4) and the rest to 0, while {"margin":8} sets all four to dpToPx(8). With neither
     * form present, all margins are set to 0.
     */
    private void readMargins(ViewGroup.MarginLayoutParams viewLayout, JSONObject layout) {
        int px;
        int leftMargin   = 0;
        int topMargin    = 0;
        int rightMargin  = 0;
        int bottomMargin = 0;

        JSONObject margins = layout.optJSONObject("margin");
        if (margins != null) {
            topMargin    = UI.dpToPx(appContext, margins.optDouble("top", 0.0));
            bottomMargin = UI.dpToPx(appContext, margins.optDouble("bottom", 0.0));
            leftMargin   = UI.dpToPx(appContext, margins.optDouble("left", 0.0));
            rightMargin  = UI.dpToPx(appContext, margins.optDouble("right", 0.0));
        } else {
            // -1 marks an absent value, so an explicit margin of -1 is also treated as no margin.
            double margin = layout.optDouble("margin", -1);
            if (margin != -1) {
                px = UI.dpToPx(appContext, margin);
                leftMargin = topMargin = rightMargin = bottomMargin = px;
            }
        }
        viewLayout.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Creates a view
     *
     * @param context Used to inflate the view.
     * @param name    The (hopefully) unique id of the view to be created.
     * @param parent  The parent to which the view is attached.
     * @return The view
     * @throws InvalidCellConfigurationException If the requested view contains an invalid entry in its configuration.
     * @throws NoCellConfigurationException      If there is no configuration for the requested view.
     */
    @Override
    public View createCell(Context context, String name, ViewGroup parent) throws InvalidCellConfigurationException, NoCellConfigurationException {
        // Same as the positioned variant, with position 0.
        return createCell(context, name, parent, 0);
    }

    /**
     * Creates a view and binds it to an item.
     *
     * @param context  Used to inflate the view.
     * @param name     The (hopefully) unique id of the view to be created.
     * @param parent   The parent to which the view is attached.
     * @param position The position within the data-set.
     * @return The view
     * @throws InvalidCellConfigurationException If the requested view contains an invalid entry in its configuration.
     * @throws NoCellConfigurationException      If there is no configuration for the requested view.
     */
    @Override
    public View createCell(Context context, String name, ViewGroup parent, int position) throws InvalidCellConfigurationException, NoCellConfigurationException {
        JSONObject config = cellConfigurations.get(name);
        if (config == null) {
            throw new NoCellConfigurationException("No cell configuration for: " + name);
        }
        try {
            View rv;
            String type = config.getString(TYPE);
            // The section the cell came from decides the shape: page cards and badges get wrapper
            // views, and every other section goes straight to createView.
            if (PAGE_CARDS.equals(type)) {
                rv = createPageCard(context, config, position);
            } else if (BADGES.equals(type)) {
                rv = createBadge(context, config, parent, position);
            } else {
                ViewGroup.LayoutParams layout;
                // Views inside an AbsListView need AbsListView.LayoutParams, which carry no
                // margins, so the configured margin applies only under other parents.
                if (parent instanceof AbsListView) {
                    layout = new AbsListView.LayoutParams(0, 0);
                } else {
                    ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(0, 0);
                    readMargins(margins, config);
                    layout = margins;
                }
                rv = createView(context, config, parent, layout, position);
            }
            return rv;
        } catch (JSONException e) {
            throw new InvalidCellConfigurationException("Could not resolve origin of cell", e);
        }
    }

    /**
     * Creates a view containing a badge.
     *
     * @param context  The context used to create the views
     * @param config   The configuration used to create the view containing the text
     * @param parent   The parent to which the FrameLayout containing the badge and view is attached to.
     * @param position The position within the data-set.
     * @return The created view
     * @throws InvalidCellConfigurationException If the configuration has no TextView tagged "badgetext".
     */
    private View createBadge(Context context, JSONObject config, ViewGroup parent, int position) throws InvalidCellConfigurationException {
        // The FrameLayout fills its parent. The inner view is built with the container as parent
        // and is then forced to MATCH_PARENT, so it fills the container whatever size its builder
        // gave it.
        FrameLayout container = new FrameLayout(context);
        if (parent instanceof AbsListView) {
            container.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } else {
            container.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        View rv = createView(context, config, container, new FrameLayout.LayoutParams(0, 0), position);
        rv.setId(R.id.badge);

        // The configuration must contain a TextView tagged "badgetext". It gets the badgeText id
        // so it can be found by id, and its tag is cleared. Otherwise the method throws and no
        // container is returned.
        View badgeText = rv.findViewWithTag("badgetext");
        if (badgeText instanceof TextView) {
            badgeText.setId(R.id.badgeText);
            badgeText.setTag(null);
        } else {
            throw new InvalidCellConfigurationException("No view named badgetext in configuration");
        }
        ViewGroup.LayoutParams layoutParams = rv.getLayoutParams();
        layoutParams.height = MATCH_PARENT;
        layoutParams.width = MATCH_PARENT;
        container.addView(rv);
        return container;
    }

    /**
     * "front" is required, and its absence throws JSONException. "rear" is optional; without it
     * the card is marked not flippable. Each side is built into the card's own container and
     * forced to fill it.
     */
    private View createPageCard(Context context, JSONObject config, int position) throws JSONException, InvalidCellConfigurationException {
        JSONObject front = config.getJSONObject("front");
        PageCardEmpty card = new PageCardEmpty(context);
        ViewGroup.LayoutParams pageCardLayout = new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        card.setLayoutParams(pageCardLayout);

        FrameLayout frontContainer = (FrameLayout) card.findViewById(R.id.frontContainer);
        View frontView = createView(context, front, frontContainer, new FrameLayout.LayoutParams(0, 0), position);
        ViewGroup.LayoutParams frontLayout = frontView.getLayoutParams();
        frontLayout.height = MATCH_PARENT;
        frontLayout.width = MATCH_PARENT;
        frontContainer.addView(frontView);

        JSONObject rear = config.optJSONObject("rear");
        if (rear != null) {
            FrameLayout rearContainer = (FrameLayout) card.findViewById(R.id.rearContainer);
            View rearView = createView(context, rear, rearContainer, new FrameLayout.LayoutParams(0, 0), position);
            ViewGroup.LayoutParams rearLayout = rearView.getLayoutParams();
            rearLayout.height = MATCH_PARENT;
            rearLayout.width = MATCH_PARENT;
            rearContainer.addView(rearView);
        } else {
            card.setFlippable(false);
        }

        return card;
    }

    /**
     * Creates a view
     *
     * @param context Used to inflate the view.
     * @param item    The configuration that is to be applied to the view
     * @param parent  The parent to which the view is attached.
     * @param params  The layout to be applied to the view
     * @param position The position within the data-set.
     * @return The view
     * @throws InvalidCellConfigurationException If the requested view contains an invalid entry in its configuration.
     */
    @Override
    public View createView(Context context, JSONObject item, ViewGroup parent, ViewGroup.LayoutParams params, int position) throws InvalidCellConfigurationException {
        try {
            // "type" is read before the tablet and android overrides are merged, so those
            // overrides cannot change which builder is used.
            String type = item.getString("type");

            // Per-view overrides: the "tablet" block is merged in only on tablets, then the
            // "android" block, both through JSONUtil.merge.
            if (Environment.isTablet(appContext)) {
                JSONObject tablet = item.optJSONObject("tablet");
                if (tablet != null) {
                    item = JSONUtil.merge(tablet, item);
                }
            }
            JSONObject android = item.optJSONObject("android");
            if (android != null) {
                item = JSONUtil.merge(android, item);
            }

            ViewBuilder viewBuilder = viewBuilders.get(type);
            if (viewBuilder == null) {
                throw new InvalidCellConfigurationException("No builder for type:" + type);
            }

            // A vertical scroll placed directly into the view with id R.id.content is built by the
            // builder registered under PARALLAXSCROLL instead. The check matches the exact class
            // ScrollViewBuilder, so a different builder registered under "scroll" is never
            // swapped.
            if (parent.getId() == R.id.content &&
                ScrollViewBuilder.class.equals(viewBuilder.getClass()) &&
                "vertical".equals(item.optString("orientation", ""))) {
                viewBuilder = viewBuilders.get(PARALLAXSCROLL);
            }

            if (viewBuilder != null) {
                // The builder receives this object so it can build nested items through createView
                // again.
                return viewBuilder.createView(this, context, item, parent, params, position);
            }
            throw new InvalidCellConfigurationException("Cell configuration does not exist for: " + type);

        } catch (JSONException e) {
            throw new InvalidCellConfigurationException("Could not create cell", e);
        }
    }

    @Override
    public boolean canCreateCell(String cellName) {
        // A null name and a name absent from the current map both give false.
        return cellName != null && cellConfigurations.get(cellName) != null;
    }

    @Override
    public boolean viewHasThemeBackground(String cellName) {
        // True only when the cell's configuration has a "theme" object with a "background" entry;
        // unknown names give false.
        JSONObject config = cellConfigurations.get(cellName);
        if (config != null) {
            JSONObject theme = config.optJSONObject("theme");
            if (theme != null) {
                return theme.optString("background", null) != null;
            }
        }
        return false;
    }

    /**
     * Called when the layout group has new data.
     *
     * @param group The group that has been updated.
     */
    @Override
    public void onGroupChanged(String group) {
        // Any notification reloads the whole configuration, whatever group is passed.
        updateConfiguration();
    }
}
