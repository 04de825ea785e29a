/*
 * Shows a month grid of five or six Monday-first weeks (or, when minimized, only a title with the
 * selected day) and keeps one selected date that the back and forward buttons and day taps move.
 * Most changes end in refreshCalendar, which rebuilds the title and each cell's date, colours,
 * event marker and click handler from selectedDate, asking the optional adapter for each cell
 * whether it has events. The listener hears about navigation and taps but not setSelectedDate. The
 * marker colour setters only store values, which show on the next repaint. All view lookups rely
 * on the calendar_view layout's fixed ids.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.lanteno.dynapp.Localization;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;

public class CalendarView extends FrameLayout {
    public static final String MAXIMIZED_DATE_FORMAT = "MMMM yyyy";
    public static final String MINIMIZED_DATE_FORMAT = "dd MMMM yyyy";

	private final View calendarContainer;
    private final View weekDayContainer;

    /**
     * refreshCalendar stores one as each day cell's tag, so the tap handler and the in-place
     * selection repaint can recover that cell's date and its number TextView.
     */
    public class DateViewHolder {
        public Date date;
        public TextView dateText;
    }

    /**
     * Queried once per visible cell on every refresh, including leading and trailing cells from
     * the neighbouring months.
     */
    public interface CalendarViewAdapter {
        public boolean hasEventsOnDate(Date date);
    }

    /**
     * Called with the new date after a navigation button or a day tap; setSelectedDate does not
     * call it.
     */
    public interface CalendarViewListener {
        public void onDateSelected(Date date);
    }

    private
    CalendarViewListener listener = null;

    private
    CalendarViewAdapter adapter = null;

    private Date selectedDate = null;

    /**
     * The frame of the highlighted cell, set during refreshCalendar. A tap within the same month
     * uses it to repaint the old selection without a full refresh.
     */
    private FrameLayout previousDateFrameLayout;

    /**
     * Text colour for days in the selected month. Days from neighbouring months use
     * secondaryColor, and the selected day and today get white text (see textColorForDate).
     */
    private int color = Color.WHITE;
    private int secondaryColor = Color.LTGRAY;
    private int calendarEventMarkerColor = Color.WHITE;
    private int calendarSelectionMarkerColor = Color.BLUE;
    private int calendarTodayMarkerColor = Color.LTGRAY;
    /**
     * A single tinted drawable, set as the background of every day text that has events.
     */
    private Drawable eventMarker;

    /**
     * A scratch calendar for navigation and refreshCalendar. It is set from selectedDate before
     * each use, so no state carries over between calls.
     */
    private Calendar selectedDateCalendar = Calendar.getInstance();

    /**
     * Scratch calendars for sameDay and sameMonth. Reusing them avoids an allocation per cell, but
     * it means those helpers must not run concurrently.
     */
    private Calendar cal1 = Calendar.getInstance();
    private Calendar cal2 = Calendar.getInstance();

    /**
     * False shows the month grid. True hides the grid, gives a day-format title and makes the
     * arrow buttons step by day instead of by month.
     */
    private boolean minimized;

    public CalendarView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout to this view, so the findViewById calls below and elsewhere
        // search it.
        inflater.inflate(R.layout.calendar_view, this, true);

        calendarContainer = findViewById(R.id.calendarContainer);
        weekDayContainer = findViewById(R.id.weekdayContainer);

        findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step size depends on the current mode, so the same button moves one day when
                // minimized and one month otherwise.
                if (minimized) {
                    previousDay();
                } else {
                    previousMonth();
                }
            }
        });

        findViewById(R.id.forwardButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (minimized) {
                    nextDay();
                } else {
                    nextMonth();
                }
            }
        });

        // start on today's date
        selectedDate = new Date();

        // Weekday labels are set once here from the localization locale; nothing else relabels
        // them.
        setupWeekdaysRow();

        // eventMarker has to exist before any refresh finds a day with events.
        setTextColor(color);
        setCalendarEventMarkerColor(calendarEventMarkerColor);

        refreshCalendar();
    }

    public void setHeaderColor(int color) {
        findViewById(R.id.calendarHeaderContainer).setBackgroundColor(color);
    }

    public void setBorderColor(int color) {
        List<View> allDividers = allDividers();
        for (View v : allDividers) {
            v.setBackgroundColor(color);
        }
    }

    /**
     * Colours all 42 cells, including the hidden sixth row. refreshCalendar then recolours each
     * cell through textColorForDate, so what lasts is the stored colour.
     */
    public void setTextColor(int color) {
        this.color = color;
        List<FrameLayout> allDayLayouts = allDayLayouts(true);
        for (FrameLayout dayContainer : allDayLayouts) {
            TextView textView = (TextView) dayContainer.findViewById(R.id.text);
            textView.setTextColor(color);
        }
    }

    public void setTitleColor(int color) {
        TextView title = (TextView) findViewById(R.id.title);
        title.setTextColor(color);
    }

    public void setDayColor(int color) {
        for (TextView day : allWeekdays()) {
            day.setTextColor(color);
        }
    }

    /**
     * Reloads the drawable and tints it with SRC_ATOP, so the marker keeps its shape and alpha but
     * takes the colour. Cells pick it up on the next refresh.
     */
    public void setCalendarEventMarkerColor(int color) {
        calendarEventMarkerColor = color;
        eventMarker = getResources().getDrawable(R.drawable.event_marker);
        eventMarker.setColorFilter(calendarEventMarkerColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setCalendarSelectionMarkerColor(int color) {
        calendarSelectionMarkerColor = color;
    }

    public void setCalendarTodayMarkerColor(int color) {
        calendarTodayMarkerColor = color;
    }

    private void setupWeekdaysRow() {
        List<TextView> weekdaysTextViews = allWeekdays();
        DateFormatSymbols dfs = new DateFormatSymbols(Localization.instance().getLocale());
        // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK, so slot 0 is unused and slot 1 is
        // Sunday. allWeekdays lists its views Sunday to Saturday to match.
        String[] shortWeekDays = dfs.getShortWeekdays();
        int index = 1;
        for (TextView weekDayTextView : weekdaysTextViews) {
            weekDayTextView.setText(shortWeekDays[index]);
            index++;
        }
    }

    /**
     * Calendar.add clamps to the target month's length. From 31 January this gives 28 or 29
     * February, and going back a month then lands on the 28th or 29th of January. The listener is
     * notified before the grid redraws.
     */
    public void nextMonth() {
        Date selectedDate = this.selectedDate;
        selectedDateCalendar.setTime(selectedDate);
        selectedDateCalendar.add(Calendar.MONTH, 1);

        this.selectedDate = selectedDateCalendar.getTime();

        if (listener != null) {
            listener.onDateSelected(this.selectedDate);
        }

        refreshCalendar();
    }

    /**
     * Day steps roll over month and year ends. For example, 31 December plus one day is 1 January
     * of the next year, and the redraw then shows that month.
     */
    public void nextDay() {
        Date selectedDate = this.selectedDate;
        selectedDateCalendar.setTime(selectedDate);
        selectedDateCalendar.add(Calendar.DAY_OF_MONTH, 1);

        this.selectedDate = selectedDateCalendar.getTime();

        if (listener != null) {
            listener.onDateSelected(this.selectedDate);
        }

        refreshCalendar();
    }

    public void previousMonth() {
        Date selectedDate = this.selectedDate;
        selectedDateCalendar.setTime(selectedDate);
        selectedDateCalendar.add(Calendar.MONTH, -1);

        this.selectedDate = selectedDateCalendar.getTime();

        if (listener != null) {
            listener.onDateSelected(this.selectedDate);
        }

        refreshCalendar();
    }

    public void previousDay() {
        Date selectedDate = this.selectedDate;
        selectedDateCalendar.setTime(selectedDate);
        selectedDateCalendar.add(Calendar.DAY_OF_MONTH, -1);

        this.selectedDate = selectedDateCalendar.getTime();

        if (listener != null) {
            listener.onDateSelected(this.selectedDate);
        }

        refreshCalendar();
    }

    public CalendarViewAdapter getAdapter() {
        return this.adapter;
    }

    public void setAdapter(CalendarViewAdapter adapter) {
        // Refreshes only for a different instance. If the same adapter's data changes, call
        // dataSetChanged instead.
        if (adapter != this.adapter) {
            this.adapter = adapter;
            refreshCalendar();
        }
    }

    public void dataSetChanged() {
        refreshCalendar();
    }

    public CalendarViewListener getListener() {
        return this.listener;
    }

    public void setListener(CalendarViewListener listener) {
        this.listener = listener;
    }

    /**
     * The 42 cell dividers plus the extra-row divider, used only to recolour them all at once.
     */
    private List<View> allDividers() {
        List<View> dividers = new ArrayList<View>();
        dividers.add(findViewById(R.id.divider01));
        dividers.add(findViewById(R.id.divider02));
        dividers.add(findViewById(R.id.divider03));
        dividers.add(findViewById(R.id.divider04));
        dividers.add(findViewById(R.id.divider05));
        dividers.add(findViewById(R.id.divider06));
        dividers.add(findViewById(R.id.divider07));
        dividers.add(findViewById(R.id.divider08));
        dividers.add(findViewById(R.id.divider09));
        dividers.add(findViewById(R.id.divider10));
        dividers.add(findViewById(R.id.divider11));
        dividers.add(findViewById(R.id.divider12));
        dividers.add(findViewById(R.id.divider13));
        dividers.add(findViewById(R.id.divider14));
        dividers.add(findViewById(R.id.divider15));
        dividers.add(findViewById(R.id.divider16));
        dividers.add(findViewById(R.id.divider17));
        dividers.add(findViewById(R.id.divider18));
        dividers.add(findViewById(R.id.divider19));
        dividers.add(findViewById(R.id.divider20));
        dividers.add(findViewById(R.id.divider21));
        dividers.add(findViewById(R.id.divider22));
        dividers.add(findViewById(R.id.divider23));
        dividers.add(findViewById(R.id.divider24));
        dividers.add(findViewById(R.id.divider25));
        dividers.add(findViewById(R.id.divider26));
        dividers.add(findViewById(R.id.divider27));
        dividers.add(findViewById(R.id.divider28));
        dividers.add(findViewById(R.id.divider29));
        dividers.add(findViewById(R.id.divider30));
        dividers.add(findViewById(R.id.divider31));
        dividers.add(findViewById(R.id.divider32));
        dividers.add(findViewById(R.id.divider33));
        dividers.add(findViewById(R.id.divider34));
        dividers.add(findViewById(R.id.divider35));
        dividers.add(findViewById(R.id.divider36));
        dividers.add(findViewById(R.id.divider37));
        dividers.add(findViewById(R.id.divider38));
        dividers.add(findViewById(R.id.divider39));
        dividers.add(findViewById(R.id.divider40));
        dividers.add(findViewById(R.id.divider41));
        dividers.add(findViewById(R.id.divider42));
        dividers.add(findViewById(R.id.calendarExtraRowDivider));
        return dividers;
    }

    private List<TextView> allWeekdays() {
        List<TextView> weekdaysTextViews = new ArrayList<TextView>();
        weekdaysTextViews.add((TextView) findViewById(R.id.weekdaysSun));
        weekdaysTextViews.add((TextView) findViewById(R.id.weekdaysMon));
        weekdaysTextViews.add((TextView) findViewById(R.id.weekdaysTue));
        weekdaysTextViews.add((TextView) findViewById(R.id.weekdaysWed));
        weekdaysTextViews.add((TextView) findViewById(R.id.weekdaysThu));
        weekdaysTextViews.add((TextView) findViewById(R.id.weekdaysFri));
        weekdaysTextViews.add((TextView) findViewById(R.id.weekdaysSat));
        return weekdaysTextViews;
    }

    /**
     * The first 35 cells cover five weeks. With extraCalendarRow the sixth week's seven cells are
     * added, so the list matches the visible grid.
     */
    private List<FrameLayout> allDayLayouts(boolean extraCalendarRow) {
        List<FrameLayout> calendarFrameLayouts = new ArrayList<FrameLayout>();
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day01));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day02));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day03));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day04));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day05));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day06));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day07));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day08));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day09));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day10));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day11));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day12));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day13));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day14));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day15));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day16));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day17));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day18));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day19));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day20));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day21));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day22));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day23));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day24));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day25));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day26));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day27));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day28));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day29));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day30));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day31));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day32));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day33));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day34));
        calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day35));
        if (extraCalendarRow) {
            calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day36));
            calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day37));
            calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day38));
            calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day39));
            calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day40));
            calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day41));
            calendarFrameLayouts.add((FrameLayout) findViewById(R.id.day42));
        }
        return calendarFrameLayouts;
    }

    public Date getSelectedDate() {
        return this.selectedDate;
    }

    /**
     * Redraws without notifying the listener, unlike navigation and taps.
     */
    public void setSelectedDate(Date date) {
        selectedDate = date;
        refreshCalendar();
    }

    /**
     * Rebuilds the view from selectedDate. It works out the title, the Monday that starts the grid
     * and whether a sixth row is needed, then sets each cell's date, number, colours, event marker
     * and click handler.
     */
    private void refreshCalendar() {
        Calendar calendar = Calendar.getInstance();
        Calendar selectedDateCal = selectedDateCalendar;
        selectedDateCal.setTime(selectedDate);
        int selectedYear = selectedDateCal.get(Calendar.YEAR);
        int selectedMonth = selectedDateCal.get(Calendar.MONTH);

        // calendar.set(year, month, 1) below changes only those fields, so the time of day from
        // selectedDate is kept.
        calendar.clear();
        calendar.setTime(selectedDate);
        // move to the first day of the selected month, keeping the time of day
        calendar.set(selectedYear, selectedMonth, 1);

        // The title shows month and year normally and the full date when minimized, formatted in
        // the app's localization locale.
        SimpleDateFormat sdf = new SimpleDateFormat(minimized ? MINIMIZED_DATE_FORMAT : MAXIMIZED_DATE_FORMAT, Localization.instance().getLocale());


        TextView title = (TextView) findViewById(R.id.title);

        title.setText(sdf.format(selectedDate));

        // check what day of the week the month starts on
        int firstDayOfWeekDayNo = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. After subtracting 1, Monday is 1 and
        // Sunday is 0, and Sunday is moved to 7 to give Monday-first numbers 1 to 7. For a month
        // that starts on a Wednesday the number is 3, so the grid starts 2 days earlier, on the
        // Monday before.
        if (firstDayOfWeekDayNo == 0) {
            firstDayOfWeekDayNo = 7; // sunday
        }

        // put the calendar back to the first day of the first week...
        calendar.add(Calendar.DAY_OF_MONTH, -(firstDayOfWeekDayNo - 1)); // correct for starting on Monday

        // determine if there is an extra row
        boolean extraCalendarRow = false;
        // The grid needs firstDayOfWeekDayNo - 1 leading cells plus the month's days, which
        // exceeds 35 cells exactly when this sum is over 36. A 31-day month starting on a Saturday
        // gives 31 + 6 = 37, so 36 cells and a sixth row. A 30-day month starting on a Saturday
        // gives 36, which fits in five rows.
        if (selectedDateCal.getActualMaximum(Calendar.DAY_OF_MONTH) + firstDayOfWeekDayNo > 36) {
            extraCalendarRow = true;
        }

        // turn the extra row on or off
        findViewById(R.id.calendarExtraRow).setVisibility(extraCalendarRow ? View.VISIBLE : View.GONE);
        // The sixth row's divider is hidden and shown together with the row.
        findViewById(R.id.calendarExtraRowDivider).setVisibility(extraCalendarRow ? View.VISIBLE : View.GONE);

        // fill in the day of month text views for each day
        List<FrameLayout> allDayLayouts = allDayLayouts(extraCalendarRow);

        // Walks the cells in order while calendar moves forward one day per cell, so cell i shows
        // the grid's first Monday plus i days, including the next month's trailing days.
        for (final FrameLayout dayFrame : allDayLayouts) {
            final DateViewHolder holder = new DateViewHolder();
            holder.dateText = (TextView) dayFrame.findViewById(R.id.text);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // getTime returns a new Date, so each holder keeps its own date even as calendar
            // advances.
            Date d = calendar.getTime(); // copy
            holder.date = d;

            // set click event
            dayFrame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateViewHolder dateHolder = (DateViewHolder) v.getTag();
                    // Tapping a cell from a neighbouring month switches the page, so the whole
                    // grid is rebuilt.
                    if (!sameMonth(selectedDate, dateHolder.date)) {
                        selectedDate = dateHolder.date;
                        refreshCalendar();
                    } else { // update the selection marker directly
                        // selectedDate must change before repainting, so the old cell's colours
                        // come out unselected and the new cell's come out selected.
                        selectedDate = dateHolder.date;

                        // set the changes directly on the frames that need updating
                        DateViewHolder oldHolder = (DateViewHolder) previousDateFrameLayout.getTag();
                        // previousDateFrameLayout points at the cell that matched selectedDate
                        // when the grid was last built or repainted.
                        previousDateFrameLayout.setBackgroundColor(backgroundColorForDate(oldHolder.date));
                        oldHolder.dateText.setTextColor(textColorForDate(oldHolder.date));

                        // now show the new selection
                        v.setBackgroundColor(backgroundColorForDate(selectedDate));
                        dateHolder.dateText.setTextColor(textColorForDate(selectedDate));

                        // aaaaand now remember which frame layout the new selection resides within...
                        // ...for the next time we have to manually undo the changes
                        previousDateFrameLayout = (FrameLayout) v;
                    }
                    // Both the full rebuild and the in-place repaint notify the listener.
                    if (listener != null) {
                        listener.onDateSelected(selectedDate);
                    }
                }
            });

            // set the event marker
            if (adapter != null && adapter.hasEventsOnDate(d)) {
                UI.setBackground(holder.dateText, eventMarker);
            } else {
                UI.setBackground(holder.dateText, null);
            }

            // Remembers the highlighted cell for the in-place repaint in the tap handler.
            if (sameDay(d, selectedDate)) {
                previousDateFrameLayout = dayFrame;
            }
            dayFrame.setBackgroundColor(backgroundColorForDate(d));

            holder.dateText.setTextColor(textColorForDate(d));

            holder.dateText.setText(Integer.toString(day));

            // The tap handler reads the tag when the cell is clicked, so setting it after the
            // listener is attached still works.
            dayFrame.setTag(holder);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * White text for the selected day and for today, which both have a marker background. Other
     * days get the main colour inside the selected month and secondaryColor outside it.
     */
    private int textColorForDate(Date d) {
        return !sameDay(d, selectedDate) && !sameDay(d, new Date()) ? (sameMonth(d, selectedDate) ? color : secondaryColor) : Color.WHITE;
    }

    private int backgroundColorForDate(Date d) {
        // The selection marker wins when the selected day is today. 0 is fully transparent, which
        // clears an earlier marker on a reused cell.
        return sameDay(d, selectedDate) ? calendarSelectionMarkerColor : sameDay(d, new Date()) ? calendarTodayMarkerColor : 0;
    }

    /**
     * Compares year and month using the calendar and time zone that Calendar.getInstance()
     * returns.
     */
    private boolean sameMonth(Date date1, Date date2) {
    	cal1.setTime(date1);
    	cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    /**
     * YEAR plus DAY_OF_YEAR identifies a calendar day regardless of time of day, so a selected
     * date that carries a time still matches its cell.
     */
    private boolean sameDay(Date date1, Date date2) {
    	cal1.setTime(date1);
    	cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Maximize/minimize the calendar view.
     * 
     * @param minimized True to hide the month grid and show only
     * the selected date, false for a normal month view.
     */
    public void setMinimized(boolean minimized) {
    	// Repeated calls with the same value do nothing. Otherwise it toggles the grid and the
    	// weekday row together, then refreshes so the title switches between month and day format.
    	if (this.minimized != minimized) {
    		this.minimized = minimized;
    		if (minimized) {
    			calendarContainer.setVisibility(View.GONE);
    			weekDayContainer.setVisibility(View.GONE);
    		} else {
    			calendarContainer.setVisibility(View.VISIBLE);
    			weekDayContainer.setVisibility(View.VISIBLE);
    		}
    		refreshCalendar();
    	}
    }
    
    public boolean isMinimized() {
    	return this.minimized;
    }
}
