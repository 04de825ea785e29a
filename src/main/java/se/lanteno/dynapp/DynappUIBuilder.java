/*
 * Maps configuration names to the objects that build the UI: view names to fragment creators, cell
 * names to layout resources, and dialog names to dialog creators. The constructor fills all three
 * maps, and subclasses can extend them through the protected register methods. A cell view is
 * built first by the dynamic CellBuilder; when that yields nothing, it is inflated from the
 * registered or the caller's default layout, then bound to content and configured. Fragment and
 * dialog requests look up their creator by an Action's name, and a dialog request for a name
 * registered only as a view is wrapped in a WrapperDialogFragment.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilderFactory;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.NoCellConfigurationException;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.menu.GridMenuFragment;
import se.lanteno.dynapp.menu.ListMenuFragment;
import se.lanteno.dynapp.view.AudioFragment;
import se.lanteno.dynapp.view.CalendarFragment;
import se.lanteno.dynapp.view.CellWrapperFragment;
import se.lanteno.dynapp.view.CountFragment;
import se.lanteno.dynapp.view.GridFragment;
import se.lanteno.dynapp.view.GridPagerFragment;
import se.lanteno.dynapp.view.ImageFragment;
import se.lanteno.dynapp.view.InfoDialogFragment;
import se.lanteno.dynapp.view.InfoFragment;
import se.lanteno.dynapp.view.ListFragment;
import se.lanteno.dynapp.view.PageFragment;
import se.lanteno.dynapp.view.PopupFragment;
import se.lanteno.dynapp.view.PushToTalkFragment;
import se.lanteno.dynapp.view.SegmentsFragment;
import se.lanteno.dynapp.view.SlideshowFragment;
import se.lanteno.dynapp.view.SplitFragment;
import se.lanteno.dynapp.view.StackFragment;
import se.lanteno.dynapp.view.TableFragment;
import se.lanteno.dynapp.view.TextFragment;
import se.lanteno.dynapp.view.TickerFragment;
import se.lanteno.dynapp.view.ToolbarFragment;
import se.lanteno.dynapp.view.VerticalLayoutFragment;
import se.lanteno.dynapp.view.VideoFragment;
import se.lanteno.dynapp.view.WeatherDetailFragment;
import se.lanteno.dynapp.view.WeatherSummaryFragment;
import se.lanteno.dynapp.view.WebFragment;
import se.lanteno.dynapp.view.WrapperDialogFragment;
import se.lanteno.dynapp.view.backend.BackendListFragment;
import se.lanteno.dynapp.view.backend.FormInputFragment;
import se.lanteno.dynapp.view.booking.BookingFormDialogFragment;
import se.lanteno.dynapp.view.booking.BookingFragment;
import se.lanteno.dynapp.view.contact.ContactDialogFragment;
import se.lanteno.dynapp.view.layout.LinearLayoutFragment;
import se.lanteno.dynapp.view.tab.TabsFragment;

public class DynappUIBuilder implements UIBuilder {
    private final static String TAG = DynappUIBuilder.class.getSimpleName();

    /**
     * Public name of the tooltip cell, mapped to R.layout.tooltip in the constructor.
     */
    public static final String CELL_TOOLTIP_DEFAULT = "cell-tooltip-default";

    /**
     * Names of cell-layout entries; several names may share one layout, as the three popup names
     * do.
     */
    private final static String POPUP_DEFAULT = "popup-default";
    private final static String POPUP_RANDOM_CONTENT = "popup-randomcontent";
    private final static String POPUP_ORDERED_CONTENT = "popup-orderedcontent";
    private final static String POPUP_IMAGE = "popup-image";
    private final static String POPUP_IMAGE_TITLE = "popup-image_title";

    private final static String PAGE_TICKER_IMAGE = "page-tickerimage";
    private final static String PAGE_CARD = "page-card";
    private final static String PAGE_CARD_TEXT = "page-card_text";
    private final static String PAGE_BUSINESS_CARD = "page-business-card";
    public final static String PAGE_BUSINESS_CARD_ONE_COLUMN = "page-business-card-one-column";
    private final static String PAGE_IMAGE = "page-image";

    public static final String PAGE_WEATHER = "page-weather";

    private final static String CELL_DEFAULT = "cell-default";
    private final static String CELL_DEFAULT_WITHOUT_ICON = "cell-default_without_icon";
    private final static String CELL_INDEX_IMAGE_TITLE_SUBTITLE = "cell-index_image_title_subtitle";
    private final static String CELL_WEATHER_FORECAST = "cell-weatherforecast";
    private final static String CELL_DETAILED_WEATHER_FORECAST = "cell-detailedweatherforecast";
    private final static String CELL_SINGLE_LINE = "cell-single_line";
    private final static String CELL_CENTER = "cell-center";
    private final static String CELL_CENTER_INVERS = "cell-center_invers";
    public static final String CELL_WEATHER_WIND = "cell-weather_wind";
    private final static String CELL_TWO_COLUMN = "cell-two-column";
    public final static String CELL_THREE_ROWS_WITH_IMAGE = "cell-three-rows_with_image";
    private final static String CELL_PICKER = "cell-picker";
    private final static String CELL_PICKER_DROPDOWN = "cell-picker-dropdown";
    private final static String CELL_BOOKING = "cell-booking";

    private final static String GRIDCELL_IMAGE_TITLE = "gridcell-image_title";
    private final static String GRIDCELL_CARD = "gridcell-card";
    private final static String GRIDCELL_LONDON = "gridcell-london";
    private final static String GRIDCELL_CENTER = "gridcell-center";

    private final static String VIEWCELL_DUMMY = "viewcell-dummy";
    private final static String VIEWCELL_BUTTON = "viewcell-button";
    private final static String VIEWCELL_STUB = "viewcell-stub";
    private final static String VIEWCELL_IMAGE = "viewcell-image";

    private final static String VIEW_WRAPPER_DIALOG = "view-wrapper-dialog";

    /**
     * View name to the creator of its fragment. These names also serve as the fallback in
     * createDialogFragment(Action) when no dialog creator matches.
     */
    private final Map<String, ViewCreator> views = new HashMap<>();
    /**
     * Cell name to layout resource id, read by getCellLayout when the dynamic CellBuilder produces
     * no view.
     */
    private final Map<String, Integer> cells = new HashMap<>();
    /**
     * Dialog name to creator. It is checked before views when a dialog is requested, and being in
     * this map is enough to make isDialog true.
     */
    private final Map<String, DialogCreator> dialogs = new HashMap<>();


    /**
     * Registers the built-in names. Views and cells are put directly into their maps, while
     * dialogs go through registerDialog, which logs a replacement. Subclasses can add or override
     * entries after super() by calling the protected register methods.
     */
    public DynappUIBuilder() {
        // Register views
        views.put("view-menugrid", new GridMenuFragment.Creator());
        views.put("view-menu", new ListMenuFragment.Creator());

        views.put("view-image", new ImageFragment.Creator());
        // Same fragment class with the flag set to true, registered under its own name.
        views.put("view-image-fullscreen", new ImageFragment.Creator(true));

        views.put("view-slideshow", new SlideshowFragment.Creator());

        views.put("view-info", new InfoFragment.Creator());
        views.put("view-web", new WebFragment.Creator());

        views.put("view-popup", new PopupFragment.Creator());

        views.put("view-stack", new StackFragment.Creator());

        views.put("view-tabs", new TabsFragment.Creator());

        views.put("view-table", new TableFragment.Creator());

        views.put("view-list", new ListFragment.Creator());

        views.put("view-calendar", new CalendarFragment.Creator());
        views.put("view-page", new PageFragment.Creator());
        views.put("view-ticker", new TickerFragment.Creator());
        views.put("view-text", new TextFragment.Creator());
        views.put("view-audio", new AudioFragment.Creator());
        views.put("view-weathersummary", new WeatherSummaryFragment.Creator());
        views.put("view-weatherdetail", new WeatherDetailFragment.Creator());

        views.put("view-toolbar", new ToolbarFragment.Creator());

        views.put("view-form-input", new FormInputFragment.Creator());
        views.put("view-backend-list", new BackendListFragment.Creator());

        views.put("view-booking", new BookingFragment.Creator());


        views.put("view-grid", new GridFragment.Creator());

        views.put("view-linear-layout", new LinearLayoutFragment.Creator());
        views.put("view-vertical-layout", new VerticalLayoutFragment.Creator());

        views.put("view-cell-wrapper", new CellWrapperFragment.Creator());

        views.put("view-grid-pager", new GridPagerFragment.Creator());

        views.put("view-count", new CountFragment.Creator());
        views.put("view-segments", new SegmentsFragment.Creator());

        views.put("view-video", new VideoFragment.Creator());

        views.put("view-ptt", new PushToTalkFragment.Creator());

        views.put("view-split", new SplitFragment.Creator());

        // Register view layout
        cells.put(POPUP_DEFAULT, R.layout.popupdefault);
        // Popup variants that differ only in name share the default popup layout.
        cells.put(POPUP_RANDOM_CONTENT, R.layout.popupdefault);
        cells.put(POPUP_ORDERED_CONTENT, R.layout.popupdefault);
        cells.put(POPUP_IMAGE, R.layout.popupimage);
        cells.put(POPUP_IMAGE_TITLE, R.layout.popupimagetitle);
        cells.put(PAGE_TICKER_IMAGE, R.layout.page_ticker_image);
        cells.put(PAGE_CARD, R.layout.page_card);
        cells.put(PAGE_CARD_TEXT, R.layout.page_card_text);
        cells.put(PAGE_BUSINESS_CARD, R.layout.page_business_card);
        cells.put(PAGE_BUSINESS_CARD_ONE_COLUMN, R.layout.page_business_card_one_column);
        cells.put(PAGE_IMAGE, R.layout.page_image);

        cells.put(PAGE_WEATHER, R.layout.weatherpage);

        cells.put(CELL_DEFAULT, R.layout.celldefault);
        cells.put(CELL_DEFAULT_WITHOUT_ICON, R.layout.celldefaultwithouticon);
        cells.put(CELL_INDEX_IMAGE_TITLE_SUBTITLE, R.layout.cellindeximagetitlesubtitle);
        cells.put(CELL_WEATHER_FORECAST, R.layout.cellweatherforecast);
        cells.put(CELL_DETAILED_WEATHER_FORECAST, R.layout.celldetailweatherforecast);
        cells.put(CELL_SINGLE_LINE, R.layout.cellsingle_line);
        cells.put(CELL_CENTER, R.layout.cellcenter);
        cells.put(CELL_CENTER_INVERS, R.layout.cellcenter_invers);
        cells.put(CELL_WEATHER_WIND, R.layout.cellweather_wind);
        cells.put(CELL_TWO_COLUMN, R.layout.cell_two_column);
        cells.put(CELL_THREE_ROWS_WITH_IMAGE, R.layout.cellthree_rows_with_image);
        cells.put(CELL_PICKER, R.layout.picker_cell);
        cells.put(CELL_PICKER_DROPDOWN, R.layout.picker_cell_dropdown);
        cells.put(CELL_BOOKING, R.layout.cellbooking);

        cells.put(GRIDCELL_IMAGE_TITLE, R.layout.gridcellimagetitle);
        cells.put(GRIDCELL_CARD, R.layout.gridcellcard);
        cells.put(GRIDCELL_LONDON, R.layout.gridcelllondon);
        cells.put(GRIDCELL_CENTER, R.layout.gridcell_center);

        cells.put(VIEWCELL_DUMMY, R.layout.viewcelldummy);
        cells.put(VIEWCELL_BUTTON, R.layout.viewcellbutton);
        cells.put(VIEWCELL_STUB, R.layout.viewcellstub);
        cells.put(VIEWCELL_IMAGE, R.layout.viewcellimage);

        cells.put(CELL_TOOLTIP_DEFAULT, R.layout.tooltip);

        // Register dialog
        registerDialog("view-info-popup", new InfoDialogFragment.Creator());
        registerDialog("view-contact-dialog", new ContactDialogFragment.Creator());
        registerDialog("view-booking-form", new BookingFormDialogFragment.Creator());

        // The wrapper is itself a registered dialog, so it can be named directly as well as used
        // as the fallback for view-only names.
        registerDialog(VIEW_WRAPPER_DIALOG, new WrapperDialogFragment.Creator());
    }

    /**
     * Adds or replaces a cell layout. TextUtils.isEmpty rejects both null and "" with a warning,
     * whereas register and registerDialog reject only null and accept an empty name.
     */
    protected void registerCell(String cell, int layout) {
        if (TextUtils.isEmpty(cell)) {
            Log.w(TAG, "Can not add null view");
        } else {
            cells.put(cell, layout);
        }
    }

    /**
     * Adds a view creator, or replaces an existing one and logs the replacement at debug level. A
     * null name or creator is logged and ignored, leaving the map unchanged.
     */
    protected void register(String view, ViewCreator creator) {
        if (view == null || creator == null) {
            Log.w(TAG, "Can not add view: " + view + " with creator: " + creator);
        } else if (views.containsKey(view)) {
            Log.d(TAG, "Overriding view: " + view);
            views.put(view, creator);
        } else {
            views.put(view, creator);
        }
    }

    /**
     * Same rules as register, applied to the dialog map.
     */
    protected void registerDialog(String view, DialogCreator creator) {
        if (view == null || creator == null) {
            Log.w(TAG, "Can not add view: " + view + " with creator: " + creator);
        } else if (dialogs.containsKey(view)) {
            Log.d(TAG, "Overriding view: " + view);
            dialogs.put(view, creator);
        } else {
            dialogs.put(view, creator);
        }
    }

    /**
     * @deprecated  Use {@link #createView(android.content.Context, android.view.ViewGroup, String, int, se.lanteno.dynapp.ContentBinder, se.lanteno.dynapp.content.Content, org.json.JSONObject)} instead
     */
    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public View createView(Context context, ViewGroup parent, int view, ContentBinder binder, Content content) {
        // Forward to simple inflation
        return createView(context, parent, view, binder, content, null);
    }

    @Override
    public View createView(Context context, ViewGroup parent, String cell, int defaultResId, ContentBinder binder, Content content, JSONObject configuration) {
        // Uses index 0 when the caller has no position to pass.
        return createView(context, parent, cell, defaultResId, binder, content, configuration, 0);
    }

    @Override
    public View createView(Context context, ViewGroup parent, String cell, int defaultResId, ContentBinder binder, Content content, JSONObject configuration, int index) {
        // Builds the view in up to three steps: the dynamic CellBuilder, then layout inflation,
        // then binding and configuration. Example: for "cell-center", if the CellBuilder produces
        // no view, view stays null and R.layout.cellcenter is inflated; an unregistered name
        // inflates defaultResId instead.
        View view = null;

        CellBuilder cellBuilder = CellBuilderFactory.getInstance(context);
        // The dynamic builder is asked first, so a dynamic definition for a name takes precedence
        // over any layout registered in cells.
        if (cellBuilder.canCreateCell(cell)) {
            try {
                view = cellBuilder.createCell(context, cell, parent, index);
            } catch (InvalidCellConfigurationException e) {
                // A broken configuration is only logged, and the layout fallback below still runs,
                // so a view is still inflated.
                Log.e(TAG, "Could not create cell", e);
            } catch (NoCellConfigurationException e) {
                // No dynamic configuration, fall back to a layout below
            }
        }

        // Reached when the builder declined, threw, or returned null. When the name is not
        // registered, defaultResId must be a valid layout, or inflation fails.
        if (view == null) {
            int layout = getCellLayout(cell, defaultResId);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false: parent only supplies layout params, and the caller is left to
            // add the view.
            view = inflater.inflate(layout, parent, false);
        }

        // Binding comes before configuration, so setConfiguration sees a view already filled with
        // content.
        if (binder != null) {
            binder.bind(context, view, content);
        }

        // Only views implementing Configurable receive the JSON; for any other view it is dropped.
        if (configuration != null && view instanceof Configurable) {
            ((Configurable) view).setConfiguration(configuration);
        }

        return view;
    }

    @Override
    public boolean canCreateView(Context context, String cell) {
        CellBuilder cellBuilder = CellBuilderFactory.getInstance(context);
        // -1 is the not-found marker passed to getCellLayout, so any registered layout counts. The
        // result is also true when the dynamic builder accepts the name.
        return cellBuilder.canCreateCell(cell) || getCellLayout(cell, -1) != -1;
    }

    /**
     * @deprecated  Use {@link #createView(android.content.Context, android.view.ViewGroup, String, int, se.lanteno.dynapp.ContentBinder, se.lanteno.dynapp.content.Content, org.json.JSONObject)} instead
     */
    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public View createView(Context context, ViewGroup parent, int view, ContentBinder binder, Content content, JSONObject configuration) {
        // Forward to simple inflation
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the given resource id directly, bypassing both the CellBuilder and the cells
        // map, then binds and configures in the same order as the newer createView.
        View v = inflater.inflate(view, parent, false);
        if (binder != null) {
            binder.bind(context, v, content);
        }
        if (configuration != null && v instanceof Configurable) {
            ((Configurable) v).setConfiguration(configuration);
        }
        return v;
    }

    @Override
    public ViewAffinity defaultViewAffinity(String name) {
        ViewCreator creator = views.get(name);
        // Names registered only as dialogs, as well as unknown names, give UNKNOWN.
        return creator != null ? creator.defaultAffinity() : ViewAffinity.UNKNOWN;
    }

    @Override
    public Set<String> supportedViews() {
        // Returns a new set, so callers can change it without touching the maps; a name present in
        // both maps appears once.
        Set<String> set = new HashSet<>();
        set.addAll(views.keySet());
        set.addAll(dialogs.keySet());
        return set;
    }

    @Override
    public boolean isDialog(String name) {
        // Checks registration only; the Action overload also accepts a DIALOG affinity.
        return dialogs.containsKey(name);
    }

    @Override
    public boolean canHandleView(Context context, String name) {
        // True for a name in either map. Unlike canCreateView, it ignores the cells map and the
        // CellBuilder.
        return views.containsKey(name) || dialogs.containsKey(name);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Fragment createFragment(String name, Serializable parameter, Serializable query, ViewAffinity affinity) {
        // Delegates to newInstance, which a subclass can override to change how fragments are
        // made.
        return newInstance(name, parameter, query, affinity);
    }

    protected Fragment newInstance(String name, Serializable parameter, Serializable query, ViewAffinity affinity) {
        ViewCreator creator = views.get(name);
        // Packs the loose arguments into an Action, so the creator gets the same kind of input as
        // createFragment(Action). parameter must be a String or null, or the cast throws
        // ClassCastException; query is turned into text with toString.
        Action action = new Action.Builder()
            .setAction(name)
            .setParameter((String) parameter)
            .setContent(query != null ? query.toString() : null)
            .setAffinity(affinity)
            .build(null);
        // An unknown name yields null without a log entry, unlike createFragment(Action).
        return creator != null ? creator.create(action) : null;
    }

    @Override
    public int getCellLayout(String cell, int defaultResId) {
        Integer resId = cells.get(cell);
        // A registered name wins; otherwise the caller's default is returned. Example:
        // getCellLayout("cell-center", 0) gives R.layout.cellcenter, and an unknown name gives 0.
        return (resId != null) ? resId : defaultResId;
    }

    @SuppressWarnings("deprecation")
    @Override
    public DialogFragment createDialogFragment(String name, Serializable parameter, Serializable query) {
        new Action.Builder()
            .setAction(name)
            .setParameter((String) parameter)
            .setContent((String) query)
            .build(null);
        return null;
    }

    @Override
    public DialogFragment createDialogFragment(Action action) {
        // Dialog creators take precedence. A name found only in views is shown through a fresh
        // WrapperDialogFragment creator, and a name in neither map gives null.
        DialogCreator creator = dialogs.get(action.getAction());

        if (creator != null) {
            return creator.create(action);
        } else if (views.containsKey(action.getAction())) {
            return new WrapperDialogFragment.Creator().create(action);
        }

        return null;
    }

    @Override
    public boolean isDialog(Action action) {
        // Example: an action named "view-web" is not in dialogs, but with DIALOG affinity this
        // returns true, and createDialogFragment would then wrap it.
        return dialogs.containsKey(action.getAction()) || action.getAffinity() == ViewAffinity.DIALOG;
    }

    @Override
    public Fragment createFragment(Action action) {
        // Declaring it final with one assignment per branch ensures fragment is set exactly once
        // on every path.
        final Fragment fragment;

        ViewCreator creator = views.get(action.getAction());
        // An unknown name is logged and gives null, so callers must handle a missing fragment.
        if (creator == null) {
            Log.w(TAG, "No view for action: " + action);
            fragment = null;
        } else {
            fragment = creator.create(action);
        }

        return fragment;
    }
}
