/*
 * Shows a calendar as a list header above a list of dated entries, acting as both the data source
 * and the listener of that calendar. The DateListAdapter holds the content and the selected date:
 * the calendar asks it which days have events, and picking a day filters the list and shows or
 * hides the empty message. onCreateView creates the adapter, list, calendar and empty view that
 * all other callbacks use, so it must run first. A group change rebuilds the adapter while keeping
 * the scroll position and selected day, and an options item toggles a minimized calendar.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.binder.ValueResolver;

public class CalendarFragment extends DynappBaseFragment implements CalendarView.CalendarViewAdapter, CalendarView.CalendarViewListener {

    private static final String TAG = CalendarView.class.getSimpleName();

    private DateListAdapter adapter;
    private ListView listView;
    private CalendarView calendarView;
    private TextView empty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the toggle item can appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.calendar_layout, (ViewGroup) root.findViewById(R.id.content), true);

        listView = (ListView) layout.findViewById(R.id.calendarList);
        JSONObject configuration = getConfiguration();
        // Starts on the current date; onDateSelected below replaces it with the calendar's own
        // selection.
        adapter = new DateListAdapter(getActivity(), configuration, getContentObject(), getContentList(), new Date(), getOriginAffinity());

        calendarView = new CalendarView(getActivity());
        // Added as a non-selectable header so it scrolls with the list and taps on it are not
        // treated as item clicks.
        listView.addHeaderView(calendarView, null, false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        empty = (TextView) layout.findViewById(R.id.calendarEmpty);
        empty.setText(getEmptyMessage());

        applyTheme(layout);

        // Hooked up only after adapter exists, since the calendar calls back into hasEventsOnDate,
        // which reads it.
        calendarView.setAdapter(this);
        calendarView.setListener(this);
        updateEmptyVisibility();

        // The "minimized" key defaults to false, and no configuration at all also gives an
        // expanded calendar.
        calendarView.setMinimized(configuration != null ? configuration.optBoolean("minimized", false) : false);

        // Brings the list in line with whatever day the calendar has selected.
        onDateSelected(calendarView.getSelectedDate());

        return addHeaderAndFooter(root);
    }

    private void applyTheme(View layout) {
        Theme theme = getTheme();

        // Marker, background and text colors fall back to fixed values when the theme lacks them;
        // header, title and day colors come from the theme without fallback, and the border is a
        // fixed gray.
        calendarView.setCalendarEventMarkerColor(theme.getColor("calendarEventMarker",      0xffff0000));
        calendarView.setCalendarSelectionMarkerColor(theme.getColor("calendarSelectionMarker", 0xffcccccc));
        calendarView.setCalendarTodayMarkerColor(theme.getColor("calendarTodayMarker",      0xffaaaaaa));
        calendarView.setBackgroundColor(theme.getColor("calendarBackground",                0xffffffff));
        calendarView.setHeaderColor(theme.getColor("tint"));
        calendarView.setTextColor(theme.getColor("calendarText",                            0xff000000));
        calendarView.setTitleColor(theme.getColor("title"));
        calendarView.setDayColor(theme.getColor("title"));
        calendarView.setBorderColor(0xffababab);

        configureTableSeparators(listView);
        ThemeHelper helper = new ThemeHelper(getActivity(), theme, layout);
        // Styles the empty message using the theme's "emptyMessage" entry.
        helper.themeTextView(R.id.calendarEmpty, "emptyMessage");
    }

    /**
     * Rebuilds the adapter from current content. The list state is saved before setAdapter and
     * restored after it, so scrolling survives the swap, and the date is read first so the new
     * adapter and the calendar keep the same selected day.
     */
    private void loadContent() {
        Parcelable listState = listView.onSaveInstanceState();
        Date date = calendarView.getSelectedDate();

        Log.d(TAG, "Selected date " + date);

        adapter = new DateListAdapter(getActivity(), getConfiguration(), getContentObject(), getContentList(), date, getOriginAffinity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        calendarView.setSelectedDate(date);

        listView.onRestoreInstanceState(listState);

        onDateSelected(date);
        updateEmptyVisibility();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toggle appears only when the fragment is not a header or footer;
        // onOptionsItemSelected checks the same condition.
        if (!isHeaderFooter()) {
            inflater.inflate(R.menu.calendar, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isHeaderFooter() && R.id.toggleCalendar == item.getItemId() && calendarView != null) {
            calendarView.setMinimized(!calendarView.isMinimized());
            // The list is told to refresh after the header changes size.
            adapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean hasEventsOnDate(Date date) {
        // Event markers follow the adapter's content, so they change whenever the adapter is
        // rebuilt.
        return adapter.hasItemsOnDate(date);
    }

    @Override
    public void onDateSelected(Date date) {
        adapter.setDate(date);
        updateEmptyVisibility();
    }

    private void updateEmptyVisibility() {
        // The calendar header is not part of the adapter's count, so a day with no entries shows
        // the message under the calendar.
        if (adapter.getCount() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }


    @Override
    public void onGroupChanged(String group) {
        super.onGroupChanged(group);
        loadContent();
    }

    public String getEmptyMessage() {
        JSONObject configuration = getConfiguration();
        // The "emptymessage" setting is resolved against the content object; without configuration
        // the message is an empty string.
        return configuration != null ? ValueResolver.getValue(getActivity(), configuration.optString("emptymessage"), getContentObject()) : "";
    }

    public static class Creator implements ViewCreator {

        public CalendarFragment create(Action action) {
            return prepareFragment(new CalendarFragment(), action);
        }

        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }

    }

}
