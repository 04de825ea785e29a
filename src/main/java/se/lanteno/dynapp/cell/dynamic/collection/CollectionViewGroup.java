package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.UnreadCountHandler;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilderFactory;
import se.lanteno.dynapp.cell.dynamic.CellLayoutChangedHandler;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.NoCellConfigurationException;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.DynappContentProvider;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.event.BaseListEventEmitter;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.EventBusNotFoundException;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.EventHandler;
import se.lanteno.dynapp.event.ListEventHandler;
import se.lanteno.dynapp.util.ConfigUtil;
import se.lanteno.dynapp.util.JSONUtil;

/**
 * View group that display views in a collection grid.
 * <p>
 * The views are positioned in a grid of rows and columns.
 * </p>
 * <p>
 * The view can also display a header and a footer.
 * </p>
 */
public class CollectionViewGroup extends ViewGroup implements OnGroupChanged,
        CellLayoutChangedHandler.OnCellLayoutChangedListener {
    private static final String TAG = CollectionViewGroup.class.getSimpleName();

    /**
     * Arrays used to calculate the positions of all views.
     * <p>
     * Since view depends on the orientation the algorithm may calculate either row or column
     * values for either rowline or colline. To keep code reuse high the variables below with
     * row as prefix may actually point to a column depending on the orientation.
     * </p>
     */
    private class ViewData {
        /**
         * Current colum for orientation vertical.
         * Current row for orientation horizontal.
         */
        public int currentRow = 0;
        /**
         * Current row for orientation vertical.
         * Current colum for orientation horizontal.
         */
        public int currentColumn = 0;
        public int collinearCurrent = 0;
        public int orthogonalCurrent = 0;
        public int collinearMax = 0;
        public int orthogonalMax = 0;
        private int[] currentCollinearLineEnds = new int[0];
        private int[] currentOrthogonalLineEnds = new int[0];

        /**
         * Create the array for collinear lines.
         *
         * @param lines Number of collinear lines to create.
         */
        public void setCollinearLineEnds(int lines) {
            currentCollinearLineEnds = new int[lines];
        }
        public int getCollinearLineEnd(int line) throws IndexOutOfBoundsException {
            if (line >= currentCollinearLineEnds.length) {
                throw new IndexOutOfBoundsException("Line does not exist");
            }
            return currentCollinearLineEnds[line];
        }
        public void setCollinearLineEnd(int line, int value) throws IndexOutOfBoundsException {
            if (line >= currentCollinearLineEnds.length) {
                throw new IndexOutOfBoundsException("Line does not exist");
            }
            currentCollinearLineEnds[line] = value;
        }
        public void setCollinearLineEndIfLarger(int line, int value) throws IndexOutOfBoundsException {
            if (line >= currentCollinearLineEnds.length) {
                throw new IndexOutOfBoundsException("Line does not exist");
            }
            if (currentCollinearLineEnds[line] < value) {
                currentCollinearLineEnds[line] = value;
            }
        }
        public int getNumberCollinearLines() {
            return currentCollinearLineEnds.length;
        }

        /**
         * Create the array for orthogonal lines.
         *
         * @param lines Number of orthogonal lines to create.
         */
        public void setOrthogonalLineEnds(int lines) {
            currentOrthogonalLineEnds = new int[lines];
        }
        public int getOrthogonalLineEnd(int line) throws IndexOutOfBoundsException {
            if (line >= currentOrthogonalLineEnds.length) {
                throw new IndexOutOfBoundsException("Line does not exist");
            }
            return currentOrthogonalLineEnds[line];
        }
        public void setOrthogonalLineEnd(int line, int value) throws IndexOutOfBoundsException {
            if (line >= currentOrthogonalLineEnds.length) {
                throw new IndexOutOfBoundsException("Line does not exist");
            }
            currentOrthogonalLineEnds[line] = value;
        }
        public void setOrthogonalLineEndIfLarger(int line, int value) throws IndexOutOfBoundsException {
            if (line >= currentOrthogonalLineEnds.length) {
                throw new IndexOutOfBoundsException("Line does not exist");
            }
            if (currentOrthogonalLineEnds[line] < value) {
                currentOrthogonalLineEnds[line] = value;
            }
        }
        public int getNumberOrthogonalLines() {
            return currentOrthogonalLineEnds.length;
        }
    }

    private View header;
    private View footer;
    private ArrayList<View> collectionCells;
    private boolean isListening = false;
    private final String group = UUID.randomUUID().toString();
    private String configResource;
    private JSONObject config;
    private CollectionContentHelper contentHelper;
    private ContentBinder contentBinder;
    private DynappContentProvider contentProvider;
    private boolean contentProviderForgotten;
    private String contentProviderType;
    private CellLayoutChangedHandler cellLayoutChangedHandler;
    private int rows;
    private int columns;
    private int orientation;
    /**
     * Vertical spacing between two vertical lines.
     */
    private int verticalspacing;
    /**
     * Horizontal spacing between two horizontal lines.
     */
    private int horizontalspacing;
    private String content;
    private Point[] positions;
    private ViewAffinity originAffinity;
    private JSONObject itemBindingsBinding;
    private String detailAction;
    private String detailParameter;
    private String detailConfig;
    private String detailConfirm;
    private String detailContent;
    private String detailAffinity;
    private boolean forwardContent;
    private Map<String, ContentBinder> itemBinders;
    private BaseListEventEmitter listEventEmitter;
    private List<ListEventHandler> listEventHandlers;
    private List<EventHandler> eventListeners;
    private JSONObject longPressAction;
    private JSONObject badge;
    private UnreadCountHandler unreadCountHandler = new UnreadCountHandler() {
        @Override
        public void countChanged(Set<String> dataItems) {
            updateCells();
        }

        @Override
        public void itemStateChanged(String item) {
            updateCells();
        }
    };

    public CollectionViewGroup(Context context) {
        super(context);
        init();
    }

    public CollectionViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollectionViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        itemBinders = new HashMap<>();
        listEventHandlers = new ArrayList<>();
        eventListeners = new ArrayList<>();
        contentHelper = new CollectionContentHelper();
    }

    /**
     * Set the view origin affinity for this view.
     * <p>
     * The origin affinity is needed to propagate the origin view affinity to all cells inside
     * the collection view.
     * </p>
     *
     * @param originAffinity Affinity of view containing this view.
     */
    public void setOriginAffinity(ViewAffinity originAffinity) {
        this.originAffinity = originAffinity;
    }

    /**
     * Set the orientation for filling of cells.
     * <p>
     * The cells are filled in either horizontal or vertical direction.
     * </p>
     *
     * @param orientation Either {@link LinearLayout#HORIZONTAL} or {@link LinearLayout#VERTICAL}
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Set maximum number of rows or zero for unlimited number of rows.
     * <p>
     * If orientation is horizontal rows is a maximum value since it is possible to layout
     * only part of the collection if the default column width is too large for complete set of cells.
     * </p>
     *
     * @param rows Number of rows or zero for unlimited number of rows.
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * Set maximum number of columns or zero for unlimited number of columns.
     * <p>
     * If orientation is vertical columns is a maximum value since it is possible to layout
     * only part of the collection if the default row height is too large for complete set of cells.
     * </p>
     *
     * @param columns Number of columns or zero for unlimited number of columns.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * Set minimum spacing between columns.
     *
     * @param verticalspacing Minimum spacing between columns in pixels.
     */
    public void setVerticalspacing(int verticalspacing) {
        this.verticalspacing = verticalspacing;
    }

    /**
     * Set minimum spacing between rows.
     *
     * @param horizontalspacing Minimum spacing between rows in pixels.
     */
    public void setHorizontalspacing(int horizontalspacing) {
        this.horizontalspacing = horizontalspacing;
    }

    /**
     * Set content string.
     *
     * @param content Content string.
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Set configuration string.
     * <p>
     * Configuration strings may either starts with "config-" and will then be used as config resources.
     * All other configuration strings must be a valid JSON document, used as direct configuration.
     * </p>
     *
     * @param config Javascript object notation configuration string or configuration resource identifier.
     */
    public void setConfig(String config) {
        // A "config-" prefix selects a config resource that is watched for changes under this
        // view's group id. Any other string is parsed directly as JSON. A null argument, or a
        // parse failure, leaves an empty config object rather than null.
        if (config != null) {
            if (config.startsWith("config-")) {
                // Config resource
                configResource = config;

                // Get data provider for the configuration and listen for changes
                DataProvider.register(getContext(), this, group);//NOSONAR - potential leak is handled
                DataProvider.listenFor(getContext(), group, config);
                isListening = true;

                // Update the configuration
                updateConfiguration();
            } else {
                // Direct configuration
                try {
                    this.config = new JSONObject(config);

                    // Setup for new configuration
                    updateContentProvider();
                    updateCells();
                } catch (JSONException e) {
                    Log.e(TAG, "Configuration not a valid JSONObject", e);
                }
            }
        }

        // Create a predefined empty object if config is null at return
        if (this.config == null) {
            this.config = new JSONObject();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        unregisterItemEventListeners();
        unregisterEventListeners();
        createAndRegisterEventListeners();
        createAndRegisterItemEventListeners();
        unreadCountHandler.register(getContext());
        // The provider forgot this view and its items at detach; registering again and rebuilding
        // the cells reads the content, which listens for it once more.
        if (contentProviderForgotten) {
            contentProviderForgotten = false;
            contentProvider.register(this);
            updateCells();
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only a view that registered in setConfig is removed from the DataProvider.
        if (isListening) {
            DataProvider.remove(getContext(), group);//NOSONAR - potential leak is handled
        }
        if (contentProvider != null) {
            contentProvider.forget();
            contentProviderForgotten = true;
        }
        if (cellLayoutChangedHandler != null) {
            cellLayoutChangedHandler.unregister();
            cellLayoutChangedHandler = null;
        }

        unregisterItemEventListeners();
        unregisterEventListeners();
        unreadCountHandler.unregister(getContext());
    }

    /**
     * Create all cells for the collection.
     */
    @SuppressWarnings("all")
    private void updateCells() {
        // Clear all existing cells
        header = null;
        // The layout-change handler is created on first use. addCell below registers each cell
        // name so that later layout changes trigger a rebuild.
        if (cellLayoutChangedHandler == null) {
            cellLayoutChangedHandler = new CellLayoutChangedHandler(getContext(), this);
            cellLayoutChangedHandler.register();
        }
        removeAllViews();

        if (config == null) {
            return;
        }

        // Create new content binder used for all views
        JSONArray bindings = config.optJSONArray("bindings");
        // The binder is cleared before it is rebuilt, so a config without "bindings" leaves it
        // null rather than stale.
        contentBinder = null;    // Erase old content binder to make sure that no one rely on it
        if (bindings != null) {
            contentBinder = new ContentBinder(bindings);//NOSONAR - Copy configuration, requires context each call
        }

        // Get content if exists
        if (config != null && content == null) {
            content = config.optString("content", null);
        }
        contentHelper.updateContent(getContext(), content, contentProvider, config);

        // Update the event listeners
        unregisterItemEventListeners();
        unregisterEventListeners();
        createListEventEmitter();
        createAndRegisterItemEventListeners();
        createAndRegisterEventListeners();

        if (config != null) {
            // Create header
            if (config.has("header")) {
                String headerCell = ValueResolver.getValue(getContext(), config.optString("header"), contentHelper.getContent());
                cellLayoutChangedHandler.addCell(headerCell);
                header = UIBuilderFactory.getInstance(getContext()).createView(getContext(), this, headerCell, R.layout.celldefault, contentBinder, contentHelper.getContent(), null);
                addView(header);
            }

            // Create footer
            if (config.has("footer")) {
                String footerCell = ValueResolver.getValue(getContext(), config.optString("footer"), contentHelper.getContent());
                cellLayoutChangedHandler.addCell(footerCell);
                footer = UIBuilderFactory.getInstance(getContext()).createView(getContext(), this, footerCell, R.layout.celldefault, contentBinder, contentHelper.getContent(), null);
                addView(footer);
            }

            // Configure itembindings
            itemBindingsBinding = ValueResolver.convertSourceFormat(config.optString("itembindingskey", "itembindings"));

            // Check if itembuilder is connected to an action
            detailAction = config.optString("detailaction");

            if (detailAction != null) {
                detailParameter = config.optString("detailparameter");
                detailConfig = config.optString("detailconfig");
                detailConfirm = config.optString("detailconfirm");
                detailContent = config.optString("detailcontent");
                detailAffinity = config.optString("detailaffinity");
                forwardContent = config.optBoolean("forwardcontent");
            }
            longPressAction = config.optJSONObject("longpressaction");

            badge = config.optJSONObject("itembadge");
        }

        // Create the item views
        int itemlimit = config.optInt("itemlimit", -1);
        collectionCells = new ArrayList<View>();
        int cellnumberMax = itemlimit; // Default to itemlimit
        if (rows > 0 && columns > 0) { // If both set, take count from these
            // When rows and columns are both set, the smaller of rows*columns and itemlimit is
            // used, and -1 means itemlimit is unset. Example: 2 rows x 3 columns with itemlimit 10
            // gives 6 cells.
            if (rows * columns < cellnumberMax || cellnumberMax == -1) { // For any rows and columns inconsistency, use the smallest
                cellnumberMax = rows * columns;
            }
        }
        if (config != null && contentHelper.getContentList() != null && contentHelper.getContentList().size() > 0) {
            updateUnreadCountItems(config, contentHelper.getContentList());
            // The cell count never exceeds the content size, because get(i) below would otherwise
            // fail. The -1 branch covers the case where rows, columns and itemlimit are all unset.
            if (cellnumberMax > contentHelper.getContentList().size()) { // Default to content size
                cellnumberMax = contentHelper.getContentList().size();
            } else if (cellnumberMax == -1) { // Default to content size if rows and columns and itemlimit are undefined
                cellnumberMax = contentHelper.getContentList().size();
            }
            JSONObject layout = config.optJSONObject("layout");
            if (layout != null) {
                String badgeCell = layout.optString("badgecell", null);
                for (int i = 0; i < cellnumberMax; i++) {
                    Content cellContent = contentHelper.getContentList().get(i);
                    String cellName = ValueResolver.getValue(getContext(), layout.optString("cell"), cellContent);
                    cellLayoutChangedHandler.addCell(cellName);
                    JSONObject cellConfig = null;
                    View view = UIBuilderFactory.getInstance(getContext()).createView(getContext(), this, cellName, R.layout.celldefault, getItemBinder(cellContent), cellContent, cellConfig, i);

                    // Setup item click listeners
                    if (!TextUtils.isEmpty(detailAction)) {
                        final String clickParameter = ValueResolver.getValue(getContext(), detailParameter, cellContent);
                        // The list is captured when the cell is built, so forwardContent passes on
                        // that snapshot reference even if the content is later replaced.
                        final ContentList finalContentArray = contentHelper.getContentList();
                        view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Action.Builder builder = new Action.Builder()
                                        .setAffinity(getContext(), detailAffinity, cellContent)
                                        .setContent(getContext(), detailContent, cellContent)
                                        .setConfirm(getContext(), detailConfirm, cellContent)
                                        .setConfiguration(getContext(), detailConfig, cellContent)
                                        .setAction(getContext(), detailAction, cellContent)
                                        .setParameter(clickParameter)
                                        .setSelection(cellContent)
                                        .setTitle(getItemBinder(cellContent).valueForView(getContext(), "title", cellContent))
                                        .setOriginAffinity(originAffinity);
                                if (forwardContent) {
                                    builder.setContent(finalContentArray);
                                }
                                builder.buildAndHandle(getContext());
                            }
                        });
                    }
                    if (longPressAction != null) {
                        view.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                new Action.Builder()
                                        .fromJson(getContext(), longPressAction, cellContent)
                                        .buildAndHandle(getContext());
                                // Returning true consumes the long press, so no click follows it.
                                return true;
                            }
                        });
                    }
                    // Check if we create a badge
                    if (badge != null) {
                        FrameLayout wrapper = null;
                        CellBuilder cellBuilder = CellBuilderFactory.getInstance(getContext());
                        if (!TextUtils.isEmpty(badgeCell) && cellBuilder.canCreateCell(badgeCell)) {
                            try {
                                wrapper = (FrameLayout) cellBuilder.createCell(getContext(), badgeCell, this);
                            } catch (NoCellConfigurationException e) {
                                Log.i(TAG, "No cell configuration for badge", e);
                            } catch (InvalidCellConfigurationException e) {
                                Log.i(TAG, "Invalid badge configuration", e);
                            }
                        }
                        if (wrapper == null) {
                            // Use the default badge theme
                            wrapper = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.grid_badge_wrapper, this, false);
                            BadgeHelper.theme(wrapper, ThemeBuilder.getInstance(getContext()));
                        }
                        // The wrapper takes over the cell's original layout params, including
                        // margins, and the cell is set to fill the wrapper. The cast assumes the
                        // cell has MarginLayoutParams.
                        ViewGroup.MarginLayoutParams childLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        wrapper.setLayoutParams(childLayoutParams);
                        childLayoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        view.setLayoutParams(childLayoutParams);
                        // Adding the cell at index 0 puts it beneath whatever badge views the
                        // wrapper already holds.
                        wrapper.addView(view, 0);
                        view = wrapper;
                        updateBadge(view, cellContent);
                    }
                    addView(view);
                    collectionCells.add(view);
                }
            }
        } else if (config != null && config.has("emptymessage")) {
            TextView textView = new TextView(getContext());
            textView.setId(R.id.emptymessage);
            Content contentObject = null;
            try {
                if(content != null) {
                    contentObject = new JSONContent(content);
                }
            } catch(JSONException e) {
                // OK to ignore
            }
            String emptyMessageConfig = config.optString("emptymessage");
            String emptyMessage = ValueResolver.getValue(getContext(), emptyMessageConfig, contentObject);
            textView.setText(emptyMessage);
            // The empty message is clickable only when its config string parses as a JSON action
            // object. Plain text leaves the message non-clickable.
            if(emptyMessageConfig != null) {
                try {
                    final JSONObject emptyMessageConfigJSON = new JSONObject(emptyMessageConfig);
                    if(emptyMessageConfigJSON != null) {
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new Action.Builder()
                                        .fromJson(getContext(), emptyMessageConfigJSON, null)
                                        .setOriginAffinity(originAffinity)
                                        .buildAndHandle(getContext());
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Ignore for now
                }
            }

            addView(textView);
            collectionCells.add(textView);
            Theme theme = ThemeBuilder.getInstance(getContext());
            ThemeHelper themeHelper = new ThemeHelper(getContext(), theme, textView);
            themeHelper.themeTextView(R.id.emptymessage, "emptyMessage");
        }

        // Request redraw
        invalidate();
    }

    private void updateUnreadCountItems(JSONObject configuration, ContentList contentList) {
        unreadCountHandler.clear();
        unreadCountHandler.addContentList(getContext(), configuration, contentList);
    }

    private void updateBadge(View view, Content cellContent) {
        BadgeType type = BadgeType.resolve(ValueResolver.getValue(getContext(), badge.optString("type"), cellContent));
        String value = ValueResolver.getValue(getContext(), badge.optString("value"), cellContent);
        String override = ValueResolver.getValue(getContext(), badge.optString("override"), cellContent);
        BadgeHelper.update(view, type, value, override);
    }

    private void unregisterEventListeners() {
        // Loop through all event handlers and unsubscribe them and clear the list
        Iterator<EventHandler> iterator = eventListeners.iterator();
        // A handler is removed from the list only after it unsubscribes successfully, so handlers
        // that fail stay in the list for a later attempt.
        while (iterator.hasNext()) {
            EventHandler handler = iterator.next();
            try {
                getEventBus().unsubscribe(handler);
                iterator.remove();
            } catch (EventBusNotFoundException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    private void unregisterItemEventListeners() {

        // The first bus failure stops this loop, and the remaining handlers stay in the list.
        try {
            // Loop through all list event handlers and unsubscribe them and clear the list
            Iterator<ListEventHandler> iterator = listEventHandlers.iterator();
            while (iterator.hasNext()) {
                ListEventHandler handler = iterator.next();
                getEventBus().unsubscribe(handler);
                iterator.remove();
            }
        } catch (EventBusNotFoundException e) {
            Log.e(TAG, "", e);
        }
    }

    @SuppressWarnings("all")
    private void createListEventEmitter() {
        Object tag = getTag();
        try {
            // The list event emitter is named by the view tag. A view with a non-String tag gets
            // no emitter, and then no item event listeners are registered.
            if(tag instanceof String) {
                String name = (String) tag;
                listEventEmitter = new BaseListEventEmitter(getContext(), name, contentHelper.getContentList());
            } else {
                Log.e(TAG, "TAG not a String:"+tag);
                listEventEmitter = null;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Can not read content, no collection event", e);
            listEventEmitter = null;
        }
    }

    /**
     * Create event handlers for the configured event listeners and register to the event bus.
     */
    private void createAndRegisterEventListeners() {
        if (config != null && config.has("eventlisteners")) {
            try {
                JSONArray listeners = config.getJSONArray("eventlisteners");

                for (int i = 0; i < listeners.length(); i++) {
                    try {
                        EventHandler handler = EventHandler.create(getContext(), listeners.getJSONObject(i), contentHelper.getContent());
                        getEventBus().subscribe(handler, handler.topic);
                        eventListeners.add(handler);
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not create event listener", e);
                    } catch (EventBusNotFoundException e) {
                        Log.e(TAG, "", e);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Invalid eventlisteners configuration", e);
            }
        }
    }

    /**
     * Create event handlers for the configured item event listeners and register to the event bus.
     */
    private void createAndRegisterItemEventListeners() {
        if (listEventEmitter != null) {
            try {
                if (config != null && config.has("itemeventlisteners")) {
                    try {
                        JSONArray listeners = config.getJSONArray("itemeventlisteners");

                        for (int i = 0; i < listeners.length(); i++) {
                            ListEventHandler handler = ListEventHandler.create(getContext(), listeners.getJSONObject(i), contentHelper.getContentList(), listEventEmitter);
                            getEventBus().subscribe(handler, handler.topic);
                            listEventHandlers.add(handler);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid eventlisteners configuration", e);
                    }
                }
            } catch (EventBusNotFoundException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    private EventBus getEventBus() throws EventBusNotFoundException {

        if (!(getContext() instanceof EventBusProvider)) {
            throw new EventBusNotFoundException("Context not EventBusProvider in collectionview");
        }
        return ((EventBusProvider) getContext()).getEventBus();
    }

    @SuppressWarnings("all")
    private ContentBinder getItemBinder(Content content) {
        // Find the item binding key for this items
        String itemBindingKey = ValueResolver.getValue(getContext(), itemBindingsBinding, content);

        // Create new item binder if needed
        ContentBinder contentBinder;

        // If no key, use dummy binder
        if (TextUtils.isEmpty(itemBindingKey)) {
            Log.w(TAG, "No item bindings key for item " + content);
            contentBinder = ContentBinder.DUMMY;
        } else {
            // Binders are cached per item binding key and cleared in updateConfiguration, so cells
            // that share a key share one binder.
            contentBinder = itemBinders.get(itemBindingKey);
            if (contentBinder == null) {
                JSONArray bindings = JSONUtil.getJSONArray(config, itemBindingKey);
                // If no bindings, use dummy binder
                if (bindings == null) {
                    Log.w(TAG, "No item bindings for item " + content);
                    contentBinder = ContentBinder.DUMMY;
                } else {
                    contentBinder = new ContentBinder(bindings);
                    contentBinder.setOriginAffinity(originAffinity);
                    itemBinders.put(itemBindingKey, contentBinder);//NOSONAR - Double creation may happen here during threaded access
                }
            }
        }
        return contentBinder;
    }

    /**
     * Fetch the configuration resource and update all cells.
     */
    private void updateConfiguration() {
        DataProvider dataProvider = new DataProvider(getContext(), group);
        JSONObject jsonConfig = null;
        try {
            String configString = dataProvider.getString(configResource);//NOSONAR - null-check here with string not needed/wanted, needed in ViewGroups
            jsonConfig = new JSONObject(configString);
        } catch (IOException e) {
            // Problem when getting texts from res in App, continue with null configuration
            Log.e(TAG, "Could not get hold of resource", e);
        } catch (JSONException e) {
            // Problem when creating configuration, continue with null configuration
            Log.e(TAG, "Could not get valid JSON configuration", e);
        }

        // Unregister
        if(cellLayoutChangedHandler!=null) {
            cellLayoutChangedHandler.unregister();
            cellLayoutChangedHandler = null;
        }

        // Setup for new configuration
        config = jsonConfig;
        itemBinders.clear();
        updateContentProvider();
        updateCells();
    }

    /**
     * Get content provider and update it if used type of content provider is changed.
     */
    private void updateContentProvider() {
        // A new provider is created only when the configured type changes, and the old one is told
        // to forget this view first so that one view never has two providers.
        if (contentProviderType == null || !contentProviderType.equals(ConfigUtil.contentProviderType(config))) {
            // No content provider created or type is different
            if (contentProvider != null) {
                contentProvider.forget();
                contentProvider = null;
            }
            contentProviderType = ConfigUtil.contentProviderType(config);
            contentProvider = ContentProviderFactory.createProvider(getContext(), contentProviderType);
            contentProvider.register(this);
        }
    }

    @Override
    public void onCellLayoutChanged() {
        updateCells();
    }

    /**
     * Position the next view in the smallest available orthogonal space.
     *
     * @param childOrthogonalMeasured Orthogonal size of the view.
     * @param viewData Data for the views managed by the algorithm, will be updated to reflect maximum
     *                 orthogonal used line end position.
     * @param orthogonalSpacing Spacing between views in the orthogonal direction.
     */
    private void orthogonalFreeCollinearSet(int childOrthogonalMeasured,
            ViewData viewData, int orthogonalSpacing) {
        int bestline = 0;
        int bestlineEnd = viewData.getOrthogonalLineEnd(0);
        // Find smallest line
        for (int j = 1; j < viewData.getNumberOrthogonalLines(); j++) {
            // A later line replaces the current best only if it ends at least two thirds of (child
            // size + spacing) earlier. Small differences therefore keep the earlier line. Example:
            // best end 100, child 60, spacing 0, so the threshold is 40; a line ending at 61 is
            // not chosen but one ending at 60 is.
            if (viewData.getOrthogonalLineEnd(j) + (childOrthogonalMeasured + orthogonalSpacing) * 2
                    / 3 <= bestlineEnd) {
                bestline = j;
                bestlineEnd = viewData.getOrthogonalLineEnd(j);
            }
        }
        viewData.orthogonalCurrent = bestlineEnd;
        viewData.collinearCurrent = bestline;
        viewData.setOrthogonalLineEnd(bestline, viewData.getOrthogonalLineEnd(bestline)
                + orthogonalSpacing + childOrthogonalMeasured);
    }

    /**
     * Position the next view where the line ends in collinear direction are defined by the longest
     * view on each line.
     *
     * @param childOrthogonalMeasured Orthogonal size of the view.
     * @param childCollinearMeasured Collinear size of the view.
     * @param viewData Data for the views managed by the algorithm, will be updated to reflect maximum
     *                 orthogonal used and collinear line end position.
     * @param collinearSpacing Spacing between viewData in the collinear direction.
     * @param collinearParentMax Collinear max size of the parent.
     */
    private void orthogonalSetCollinearFree(int childOrthogonalMeasured, int childCollinearMeasured,
            ViewData viewData,
            int collinearSpacing, int collinearParentMax) {
        // A new orthogonal line is started only if three things hold: the child would overflow the
        // parent, the current line already holds something (collinearMax > 0), and another line
        // exists. Otherwise the child is appended to the current line even when it overflows.
        if (viewData.collinearMax + childCollinearMeasured + collinearSpacing > collinearParentMax
                && viewData.collinearMax > 0 //NOSONAR - exact comparison.
                && viewData.orthogonalCurrent + 1 < viewData.currentOrthogonalLineEnds.length) {
            viewData.orthogonalCurrent++;
            viewData.collinearCurrent = 0;
            viewData.orthogonalMax = childOrthogonalMeasured;
            viewData.collinearMax = childCollinearMeasured;
        } else {
            if (viewData.collinearMax > 0) { //NOSONAR - exact comparison.
                viewData.collinearCurrent = viewData.collinearMax + collinearSpacing;
            }
            viewData.collinearMax = viewData.collinearCurrent + childCollinearMeasured;
        }
    }

    @SuppressWarnings("all")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get size of collection cells
        int count = 0;
        if (collectionCells != null) {
            count = collectionCells.size();
        }

        // Get dimension restrictions
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        maxWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        maxHeight = maxHeight - getPaddingBottom() - getPaddingTop();

        // Get measurements of header resulting in total height and width of header
        int headerheight = 0;
        int headerwidth = 0;
        if (header != null && header.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            int marginheight = 0;
            int marginwidth = 0;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginheight = marginLayoutParams.bottomMargin + marginLayoutParams.topMargin;
                marginwidth = marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                measureChildWithMargins(header, widthMeasureSpec, 0, heightMeasureSpec, 0);
            } else {
                measureChild(header, widthMeasureSpec, heightMeasureSpec);
            }
            headerheight = marginheight + header.getMeasuredHeight();
            headerwidth = marginwidth + header.getMeasuredWidth();
        }

        // Get measurements of footer resulting in total height and width of footer
        int footerheight = 0;
        int footerwidth = 0;
        if (footer != null && footer.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams layoutParams = footer.getLayoutParams();
            int marginheight = 0;
            int marginwidth = 0;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginheight = marginLayoutParams.bottomMargin + marginLayoutParams.topMargin;
                marginwidth = marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                measureChildWithMargins(footer, widthMeasureSpec, 0, heightMeasureSpec, 0);
            } else {
                measureChild(footer, widthMeasureSpec, heightMeasureSpec);
            }
            footerheight = marginheight + footer.getMeasuredHeight();
            footerwidth = marginwidth + footer.getMeasuredWidth();
        }

        // Get size restrictions for cells
        int maxCellWidth = 0;
        int maxCellHeight = 0;
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            maxCellWidth = maxWidth;
            if (columns > 0) {
                // Example: width 300, 3 columns, spacing 10 gives cells at most (300 - 20) / 3 =
                // 93 px wide.
                maxCellWidth = (maxWidth - (columns - 1) * verticalspacing) / columns;
            }
        } else {
            // Width is unspecified, we can layout as needed.
            maxCellWidth = Integer.MAX_VALUE;
            maxWidth = Integer.MAX_VALUE;
        }
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            maxCellHeight = maxHeight - headerheight - footerheight;
            if (rows > 0) {
                // When rows are set, the header and footer heights are not subtracted from the
                // per-row limit, unlike the unset-rows case just above.
                maxCellHeight = (maxHeight - (rows - 1) * horizontalspacing) / rows;
            }
        } else {
            // Height is unspecified, we can layout as needed.
            maxCellHeight = Integer.MAX_VALUE;
            maxHeight = Integer.MAX_VALUE;
        }

        // Initiate calculations
        positions = new Point[count];
        ViewData viewData = new ViewData();
        int[] rowHeights = new int[0];
        if (rows > 0) {
            rowHeights = new int[rows];
            if (orientation == LinearLayout.HORIZONTAL && columns > 0) {
                viewData.setCollinearLineEnds(rows);
            } else {
                viewData.setOrthogonalLineEnds(rows);
            }
        }
        int[] colWidths = new int[0];
        if (columns > 0) {
            colWidths = new int[columns];
            if (orientation == LinearLayout.VERTICAL && rows > 0) {
                viewData.setCollinearLineEnds(columns);
            } else {
                viewData.setOrthogonalLineEnds(columns);
            }
        }

        // Go through all cells and calculate max size in rows and columns
        try {
        for (int i = 0; i < count; i++) {
            View child = collectionCells.get(i);

            int cellWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxCellWidth, widthMode);
            int cellHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxCellHeight, heightMode);

            int marginwidth = 0;
            int marginheight = 0;

            // Get margins
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginwidth = marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                marginheight = marginLayoutParams.bottomMargin + marginLayoutParams.topMargin;
                measureChildWithMargins(child, cellWidthMeasureSpec, 0, cellHeightMeasureSpec, 0);
            } else {
                measureChild(child, cellWidthMeasureSpec, cellHeightMeasureSpec);
            }

            // Size themed if fixed values where not use, otherwise just set the row/column max values
            if (orientation == LinearLayout.HORIZONTAL) {
                if (rows > 0) {
                    if (columns > 0) {
                        // Number rows and columns is set
                        viewData.setCollinearLineEndIfLarger(viewData.currentRow, child.getMeasuredHeight()
                                + marginheight);
                        viewData.setOrthogonalLineEndIfLarger(viewData.currentColumn, child.getMeasuredWidth()
                                + marginwidth);

                        // Ready for next element
                        viewData.currentColumn = viewData.currentColumn + 1;
                        if (viewData.currentColumn >= columns) {
                            viewData.currentColumn = 0;
                            viewData.currentRow = viewData.currentRow + 1;
                        }
                    } else {
                        // Number rows is fixed, number columns will grow
                        orthogonalSetCollinearFree(child.getMeasuredHeight() + marginheight, child.getMeasuredWidth()
                                + marginwidth, viewData, verticalspacing, maxWidth);

                        // The check is <= rows while rowHeights has rows entries, so an index
                        // equal to rows would reach the catch block below.
                        if (viewData.orthogonalCurrent <= rows) {
                            // Update current row height
                            if (rowHeights[viewData.orthogonalCurrent] < child.getMeasuredHeight()
                                    + marginheight) {
                                rowHeights[viewData.orthogonalCurrent] = child.getMeasuredHeight() + marginheight;
                            }
                            positions[i] = new Point(viewData.collinearCurrent, viewData.orthogonalCurrent);
                        } else {
                            // Do not position if number of columns would be wrong
                            positions[i] = new Point(-1, -1);
                        }
                    }
                } else {
                    if (columns > 0) {
                        // Number rows will grow, number columns is fixed
                        orthogonalFreeCollinearSet(child.getMeasuredHeight() + marginheight, viewData, horizontalspacing);
                        if (colWidths[viewData.collinearCurrent] < child.getMeasuredWidth() + marginwidth) {
                            colWidths[viewData.collinearCurrent] = child.getMeasuredWidth() + marginwidth;
                        }

                        // Position Calculation
                        positions[i] = new Point(viewData.collinearCurrent, viewData.orthogonalCurrent);
                    } else {
                        // Neither rows nor columns are set
                        Log.e(TAG, "This case should not occur, something may appear in the future");
                    }
                }
            } else {
                if (columns > 0) {
                    if (rows > 0) {
                        // Number rows and columns is set
                        viewData.setOrthogonalLineEndIfLarger(viewData.currentRow, child.getMeasuredHeight()
                                + marginheight);
                        viewData.setCollinearLineEndIfLarger(viewData.currentColumn,
                                child.getMeasuredWidth() + marginwidth);

                        // Ready for next element
                        viewData.currentRow++;
                        if (viewData.currentRow >= rows) {
                            viewData.currentRow = 0;
                            viewData.currentColumn++;
                        }
                    } else {
                        // Number columns is fixed, number rows will grow
                        orthogonalSetCollinearFree(child.getMeasuredWidth() + marginwidth, child.getMeasuredHeight()
                                + marginheight, viewData, horizontalspacing, maxHeight);

                        if (viewData.orthogonalCurrent <= columns) {
                            if (colWidths[viewData.orthogonalCurrent] < child.getMeasuredWidth() + marginwidth) {
                                colWidths[viewData.orthogonalCurrent] = child.getMeasuredWidth() + marginwidth;
                            }
                            positions[i] = new Point(viewData.orthogonalCurrent, viewData.collinearCurrent);
                        } else {
                            // Do not position if number of rows would be wrong
                            positions[i] = new Point(-1, -1);
                        }
                    }
                } else {
                    if (rows > 0) {
                        // Number columns will grow, number rows is fixed
                        orthogonalFreeCollinearSet(child.getMeasuredWidth() + marginwidth, viewData, verticalspacing);
                        if (rowHeights[viewData.collinearCurrent] < child.getMeasuredHeight() + marginheight) {
                            rowHeights[viewData.collinearCurrent] = child.getMeasuredHeight() + marginheight;
                        }
                        // Each line end is raised to the tallest cell in its row, in addition to
                        // the free-line placement that orthogonalFreeCollinearSet already
                        // recorded.
                        viewData.setOrthogonalLineEndIfLarger(viewData.collinearCurrent, child.getMeasuredHeight()
                                + marginheight);

                        // Position Calculation
                        positions[i] = new Point(viewData.orthogonalCurrent, viewData.collinearCurrent);
                    } else {
                        // Neither rows nor columns are set
                        Log.e(TAG, "This case should not occur, something may appear in the future");
                    }
                }
            }
        }

        // Calculate total size and update the positions with the correct accumulated values
        maxWidth = 0;
        maxHeight = 0;
        // With both rows and columns fixed, measuring only recorded per-line maxima. Positions are
        // rebuilt here from the accumulated line sizes in the same fill order used during
        // measuring, so that order must stay in step with the measure loop.
        if (rows > 0 && columns > 0) {
            // row/column sizes and positions where already calculated for both, just set total measured size and calculate position
            int[] accrowheights = new int[rows];
            int acc = 0;
            for (int j = 0; j < rows; j++) {
                accrowheights[j] = acc;
                if (orientation == LinearLayout.HORIZONTAL) {
                    acc += viewData.getCollinearLineEnd(j);
                } else {
                    acc += viewData.getOrthogonalLineEnd(j);
                }
                // Spacing is added after every row, including the last, so the accumulated height
                // includes one trailing spacing.
                acc += horizontalspacing;
            }
            // TODO Remove last spacing
            maxHeight = acc;

            int[] acccolwidths = new int[columns];
            acc = 0;
            for (int j = 0; j < columns; j++) {
                acccolwidths[j] = acc;
                if (orientation == LinearLayout.HORIZONTAL) {
                    acc += viewData.getOrthogonalLineEnd(j);
                } else {
                    acc += viewData.getCollinearLineEnd(j);
                }
                acc += verticalspacing;
            }
            // TODO Remove last spacing
            maxWidth = acc;

            viewData.currentColumn = 0;
            viewData.currentRow = 0;
            for (int i = 0; i < count; i++) {
                positions[i] = new Point(acccolwidths[viewData.currentColumn], accrowheights[viewData.currentRow]);

                if (orientation == LinearLayout.HORIZONTAL) {
                    viewData.currentColumn = viewData.currentColumn + 1;
                    if (viewData.currentColumn >= columns) {
                        viewData.currentColumn = 0;
                        viewData.currentRow = viewData.currentRow + 1;
                    }
                } else {
                    viewData.currentRow = viewData.currentRow + 1;
                    if (viewData.currentRow >= rows) {
                        viewData.currentRow = 0;
                        viewData.currentColumn++;
                    }
                }
                if (positions[i].y + collectionCells.get(i).getMeasuredHeight() > maxHeight) {
                    maxHeight = positions[i].y + collectionCells.get(i).getMeasuredHeight();
                }
                if (positions[i].x + collectionCells.get(i).getMeasuredWidth() > maxWidth) {
                    maxWidth = positions[i].x + collectionCells.get(i).getMeasuredWidth();
                }
            }
        } else if (rows > 0) {
            // rows where set in justified algorithm, so element y-position and height should be correct
            int[] accrowheights = new int[rows];
            int acc = 0;
            for (int j = 0; j < rows; j++) {
                accrowheights[j] = acc;
                // Rows that received no cell add neither height nor spacing, so an empty row takes
                // up no room.
                if (rowHeights[j] != 0) {
                    acc += rowHeights[j];
                    acc += horizontalspacing;
                }
            }
            // TODO Remove last spacing
            maxHeight = acc;
            for (int i = 0; i < count; i++) {
                // Cells marked (-1, -1) during measuring are skipped here and then hidden in
                // onLayout.
                if (positions[i].x != -1 && positions[i].y != -1) {
                    // Before this line, y holds a row index from measuring; here it is turned into
                    // a pixel offset.
                    positions[i].y = accrowheights[positions[i].y];
                    if (positions[i].x + collectionCells.get(i).getMeasuredWidth() > maxWidth) {
                        maxWidth = positions[i].x + collectionCells.get(i).getMeasuredWidth();
                    }
                }
            }
        } else if (columns > 0) {
            // TODO Correct the accumulation of spaces for verticalSpacing
            int acc = 0;
            int[] acccolwidths = new int[columns];
            for (int j = 0; j < columns; j++) {
                acccolwidths[j] = acc;
                if (colWidths[j] != 0) {
                    acc += colWidths[j];
                    acc += verticalspacing;
                }
            }
            // TODO Remove last spacing
            maxWidth = acc;

            viewData.currentColumn = 0;
            viewData.currentRow = 0;
            for (int i = 0; i < count; i++) {
                if (positions[i].x != -1 && positions[i].y != -1) {
                    // Before this line, x holds a column index; here it becomes the accumulated
                    // column pixel offset.
                    positions[i].x=acccolwidths[positions[i].x];
                    if (positions[i].y + collectionCells.get(i).getMeasuredHeight() > maxHeight) {
                        maxHeight = positions[i].y + collectionCells.get(i).getMeasuredHeight();
                    }
                }
            }
        }

        } catch(IndexOutOfBoundsException e) {
            Log.e(TAG, "This should not happen, error in algorithm or wrong number of views", e);
        }

        // Add size of header and footer to total height, adjust total width if header or footer are bigger
        maxHeight += headerheight + footerheight + getPaddingTop() + getPaddingBottom();
        if (header != null && maxWidth < headerwidth) {
            maxWidth = headerwidth;
        }
        if (footer != null && maxWidth < footerwidth) {
            maxWidth = footerwidth;
        }
        maxWidth += getPaddingLeft() + getPaddingRight();

        // Convert to measure specs and set measure
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(maxWidth, widthMode),
                MeasureSpec.makeMeasureSpec(maxHeight, heightMode));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Set the initial positions for layouting
        final int paddingLeft = getPaddingLeft();
        int offsetLeft = paddingLeft;
        int offsetTop = 0;
        offsetTop = getPaddingTop();

        // Layout the header according to the calculated positions
        if (header != null) {
            int childXPos = offsetLeft;
            int childYPos = offsetTop;

            ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                childXPos += marginLayoutParams.leftMargin;
                childYPos += marginLayoutParams.topMargin;
                // offsetTop moves past the header's vertical margins and height, and cells are
                // laid out below that point.
                offsetTop += marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
            }

            int childXEnd = childXPos + header.getMeasuredWidth();
            int childYEnd = childYPos + header.getMeasuredHeight();
            offsetTop += header.getMeasuredHeight();

            header.layout(childXPos, childYPos, childXEnd, childYEnd);
        }

        // Get size of collection cells
        int count = 0;
        if (collectionCells != null) {
            count = collectionCells.size();
        }

        // Layout the views according to the calculated positions
        int lastYPos = offsetTop;
        // The loop is bounded by both the cell count and positions.length because cells can be
        // rebuilt by updateCells after the last measure pass. Any cell without a valid computed
        // position is set to GONE here rather than laid out.
        for (int i = 0; i < count && i < positions.length; i++) {
            View child = collectionCells.get(i);
            if (positions != null && positions[i] != null && positions[i].x != -1 && positions[i].y != -1) {
                int childXPos = offsetLeft + positions[i].x;
                int childYPos = offsetTop + positions[i].y;
                int bottomMargin = 0;

                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    childXPos += marginLayoutParams.leftMargin;
                    childYPos += marginLayoutParams.topMargin;
                    bottomMargin = marginLayoutParams.bottomMargin;
                }
                int childXEnd = childXPos + child.getMeasuredWidth();
                int childYEnd = childYPos + child.getMeasuredHeight();

                child.layout(childXPos, childYPos, childXEnd, childYEnd);

                // Move down the start y-position to the end of the current cell if it would be lower
                if (lastYPos < childYEnd + bottomMargin) {
                    lastYPos = childYEnd + bottomMargin;
                }
            } else {
                // Hide view not positioned on the screen (outside the collection size)
                child.setVisibility(View.GONE);
            }
        }

        // Layout the footer last according to the total height of all views set in lastYPos
        if (footer != null) {
            int childXPos = offsetLeft;
            int childYPos = lastYPos;

            ViewGroup.LayoutParams layoutParams = footer.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                childXPos += marginLayoutParams.leftMargin;
                childYPos += marginLayoutParams.topMargin;
            }
            int childXEnd = childXPos + footer.getMeasuredWidth();
            int childYEnd = childYPos + footer.getMeasuredHeight();
            footer.layout(childXPos, childYPos, childXEnd, childYEnd);
        }
    }

    @Override
    public void onGroupChanged(String group) {
        // A change for this view's own group reloads the config resource. Changes for any other
        // group only rebuild the cells.
        if (!TextUtils.isEmpty(group) && group.equals(this.group)) {
            updateConfiguration();
        } else {
            updateCells();
        }
    }
}
