/*
 * Groups a list of content items by calendar day and shows the items of one chosen day in a list,
 * ordered by time. The constructor reads the configuration, parses each item's date field with the
 * configured format, and files the item under a "yyyy-MM-dd" key. It then calls setDate to pick
 * the starting day. setDate swaps in that day's list and sorts it in place, and getView, isEnabled
 * and onItemClick all read that selected list, so no rows show until a day with items is set. A
 * tap builds an Action from the detail settings, resolved against the tapped item, and hands it
 * off to be handled.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.Localization;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UIBuilder;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.NoValueException;

/**
 * List adapters that handles arrays of objects that can be sorted by date.
 */
public class DateListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = DateListAdapter.class.getSimpleName();
    /**
     * This is used when the configuration has no "dateformat"; parsing in the constructor applies
     * the localization locale to it.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyy-MM-dd HH:mm:ss ZZZ";

    private ContentList listItems;
    /**
     * Maps each day key to the items on that day, in source order until setDate sorts that day's
     * list in place.
     */
    private Map<String, ArrayList<Content>> sortedItems = new HashMap<String, ArrayList<Content>>();
    private String dateFormat;
    private String dateSource;
    /**
     * Drops the time of day, so every time on one calendar day in the default time zone maps to
     * the same key.
     */
    private SimpleDateFormat keyFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * This is null until setDate runs, and again whenever the chosen day has no items; the adapter
     * then reports zero rows.
     */
    private ArrayList<Content> selectedItems = null;
    private ContentBinder itemBinder = null;
    private String cell = null;
    private String detailAction;
    private String detailParameter;
    private String detailContent;
    private String detailConfig;
    private String detailConfirm;
    private boolean forwardContent;
    private Context context;
    private Theme theme;

    /**
     * Creates a new instance of the DateListAdapter. Configuration is on the following format:
     * {
     * "layout": {
     * "cell": cellname  - optional
     * },
     * "datesource": source to fetch date from create with ValueResolver.createLookupSource
     * "dateformat": The format of the date -- optional
     * "itemcontentkey":  Name of the object to bind in -- optional
     * "itembindings": The bindings to use in the cells
     * "detailaction":  The action to fire on cell selection -- optional
     * "detailparameter": Detail action parameter -- optional
     * "detailconfirm": Confirmation of detail action -- optional
     * "detailconfig": Detail config -- optional
     * "detailcontent": Name of content to pass on -- optional
     * "forwardcontent": Flag to forward all content on
     * }
     *
     * @param context    The context to use.
     * @param config     The configuration
     * @param content    The content to bind in
     * @param sourceList  A source list to go through
     * @param selectDate A date to select to start
     */
    public DateListAdapter(Context context, JSONObject config, Content content, ContentList sourceList, Date selectDate, ViewAffinity affinity) {
        // The adapter starts with the given source list; when content is passed, it is replaced by
        // that content's objects under "itemcontentkey", which defaults to "items".
        this.context = context;
        this.theme = ThemeBuilder.getInstance(context);
        this.listItems = sourceList;

        if (config != null) {
            try {
                if (content != null) {
                    listItems = content.getObjects(config.optString("itemcontentkey", "items"));
                }

                if (config.has("itembindings")) {
                    itemBinder = new ContentBinder(config.getJSONArray("itembindings"));
                    itemBinder.setOriginAffinity(affinity);
                }

                if (config.has("layout")) {
                    JSONObject layout = config.optJSONObject("layout");
                    if (layout != null) {
                        cell = layout.optString("cell");
                    }
                }

                detailAction = config.optString("detailaction");
                detailParameter = config.optString("detailparameter");
                detailConfirm = config.optString("detailconfirm");
                // These two fall back to null, so an absent key reaches the action builder as
                // null, unlike the other detail strings read above.
                detailConfig = config.optString("detailconfig", null);
                detailContent = config.optString("detailcontent", null);
                forwardContent = config.optBoolean("forwardcontent");
                dateSource = config.optString("datesource");
                dateFormat = config.optString("dateformat", DEFAULT_DATE_FORMAT);

                if (listItems != null && dateSource != null) {
                    SimpleDateFormat df = new SimpleDateFormat(dateFormat, Localization.instance().getLocale());
                    for (int i = 0; i < listItems.size(); i++) { // Loop through all items and sort them by date
                        try {
                            Content c = listItems.get(i);
                            // Each item's date text is read by key, parsed with the configured
                            // format and reduced to its day key; an item whose text does not parse
                            // is logged and left out of every day.
                            Date date = df.parse(c.getString(dateSource));
                            String key = keyFormatter.format(date);
                            ArrayList<Content> eventsAtDate;
                            // The first item for a day creates that day's list, and later ones
                            // append to it, keeping source order.
                            if ((eventsAtDate = sortedItems.get(key)) != null) {
                                eventsAtDate.add(c);
                            } else {
                                eventsAtDate = new ArrayList<Content>();
                                eventsAtDate.add(c);
                                sortedItems.put(key, eventsAtDate);
                            }
                        } catch (ParseException pe) {
                            Log.e(TAG, "Failed to parse date key: " + dateSource + " format: " + dateFormat);
                        }
                    }
                    // Picks the starting day; the date passed in is formatted straight away, so a
                    // null date throws here.
                    setDate(selectDate);
                }
            } catch (NoValueException ignore) {
                Log.e(TAG, "Could not get content", ignore);
            } catch (JSONException ignore) {
                Log.e(TAG, "Could not parse configuration");
            }
        }

    }

    @Override
    public int getCount() {
        return selectedItems != null ? selectedItems.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return selectedItems != null ? selectedItems.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;
        if (detailAction != null && detailAction.length() > 0) {
            // The detail action string is resolved against this row's own item, so rows can name
            // different actions; a row is enabled only when the action handler factory can handle
            // the resolved name.
            String actionName = ValueResolver.getValue(context, detailAction, (Content) getItem(position));
            enabled = ActionHandlerFactory.getInstance(context).canHandle(this.context, actionName);
        }
        return enabled;
    }

    @Override
    public View getView(int i, View itemView, ViewGroup viewGroup) {
        View view = itemView;

        // A view is built only when the list has none to recycle; the ViewHolder attached here is
        // read back through getTag on later calls.
        if (view == null) {
            UIBuilder uib = UIBuilderFactory.getInstance(context);
            view = uib.createView(context, viewGroup, cell, R.layout.celldefault, null, null, null);
            // Setup our view-holder
            view.setTag(new ViewHolder(view));
        }

        Content item = (Content) getItem(i);
        if (item != null) {
            itemBinder.bind(context, view, item);
        } else {
            Log.e(TAG, "Failed to parse item: " + getItem(i));
        }

        // Row height comes from the platform theme attribute listPreferredItemHeight, or -1 when
        // the theme does not define it, and is passed on to the background setup.
        int height = -1;
        int[] itemHeightAttr = new int[]{android.R.attr.listPreferredItemHeight}; // Take from theme
        TypedArray a = context.obtainStyledAttributes(itemHeightAttr);
        try {
            height = a.getDimensionPixelSize(0, -1);
        } finally {
            a.recycle();
        }
        // Alternates row backgrounds: even positions such as 0 and 2 get "tableBackground", odd
        // ones such as 1 and 3 get "tableBackgroundAlt".
        String bg = i % 2 == 0 ? "tableBackground" : "tableBackgroundAlt";
        theme.setSelectableBackgroundColor(context, view, bg, height);

        ViewHolder vh = (ViewHolder) view.getTag();
        // The arrow shows only on rows that isEnabled reports as actionable; cells without that
        // view skip this step.
        if (vh.disclosureIndicator != null) {
            vh.disclosureIndicator.setVisibility(isEnabled(i) ? View.VISIBLE : View.GONE);
        }


        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Content selectedItem = (Content) adapterView.getItemAtPosition(i);
        Action.Builder actionBuilder = new Action.Builder().
                setAction(context, detailAction, selectedItem).
                setParameter(context, detailParameter, selectedItem).
                setConfirm(context, detailConfirm, selectedItem).
                setConfiguration(context, detailConfig, selectedItem);
        // With forwardcontent set, the whole list is passed on instead of the single named content
        // of the tapped item.
        if (forwardContent) {
            actionBuilder.setContent(listItems);
        } else {
            actionBuilder.setContent(context, detailContent, selectedItem);
        }

        // The title is the value the item bindings give for the view named "title".
        actionBuilder.setSelection(selectedItem).
                setTitle(itemBinder.valueForView(context, "title", selectedItem)).buildAndHandle(context);
    }

    /**
     * Check if the selected list has items on this date.
     *
     * @param dateToCheck The date to check
     * @return true if there are items on this date, else false
     */
    public boolean hasItemsOnDate(Date dateToCheck) {
        // Uses the same day key as the grouping, so any time on that day matches.
        String key = keyFormatter.format(dateToCheck);
        return sortedItems.get(key) != null;
    }

    /**
     * Set the currently active date to show.
     *
     * @param date The date to set
     */
    public void setDate(Date date) {
        String key = keyFormatter.format(date);
        // Takes the stored list itself, so the sort below also reorders the grouped data; a day
        // with no items gives null.
        selectedItems = sortedItems.get(key);
        sort(selectedItems);
        // Makes the attached list redraw with the new day's rows.
        notifyDataSetChanged();
    }

    private void sort(List<Content> eventsAtDate) {
        if (dateFormat != null && dateSource != null) {
            if ((eventsAtDate != null) && eventsAtDate.size() != 0) {
                // Dates are read back through a lookup source built from dateSource and parsed
                // with the configured format in the default locale.
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                final JSONObject binding = ValueResolver.createLookupSource(dateSource);
                // order events by start date
                Collections.sort(eventsAtDate, new Comparator<Content>() {
                    @Override
                    public int compare(Content o1, Content o2) {
                        int result;
                        String v1 = ValueResolver.getValue(context, binding, o1);
                        String v2 = ValueResolver.getValue(context, binding, o2);

                        // Make sure empty field values are sorted below valid field values
                        if (v1 == null && v2 != null) {
                            return 1;
                        } else if (v1 != null && v2 == null) {
                            return -1;
                        } else if (v1 == null && v2 == null) {
                            return 0;
                        }

                        Date d1 = null;
                        try {
                            d1 = simpleDateFormat.parse(v1);
                        } catch (Exception ignore) {

                        }
                        Date d2 = null;
                        try {
                            d2 = simpleDateFormat.parse(v2);
                        } catch (ParseException ignore) {
                        }
                        // Values that could not be parsed are sorted below parsed dates
                        if (d1 == null && d2 != null) {
                            result = 1;
                        } else if (d1 != null && d2 == null) {
                            result = -1;
                        } else if (d1 == null && d2 == null) {
                            result = 0;
                        } else {
                            result = d1.compareTo(d2);
                        }
                        return result;
                    }
                });
            }
        } else {
            Log.e(TAG, "Can not sort events without valid configuration");
        }
    }

    /**
     * Holds a row's subviews, found once when the view is created; any of them is null if the cell
     * layout lacks that id.
     */
    private class ViewHolder {
        public TextView index;
        public TextView title;
        public TextView subtitle;
        public ImageView disclosureIndicator;

        public ViewHolder(View view) {
            index = (TextView) view.findViewById(R.id.index);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            disclosureIndicator = (ImageView) view.findViewById(R.id.disclosureIndicator);
        }
    }
}
