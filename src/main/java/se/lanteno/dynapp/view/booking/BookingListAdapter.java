package se.lanteno.dynapp.view.booking;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.util.JSONUtil;

/**
 * This class is an adapter for the booking ListView.
 */
public class BookingListAdapter extends BaseAdapter {

    private static final String TAG = BookingListAdapter.class.getSimpleName();

    public static final String LAST_SLOT = "lastslot";
    public static final String SINGLE_SLOT = "singleslot";
    public static final String ONGOING = "ongoing";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String START_INT = "startInt";
    public static final String END_INT = "endInt";
    public static final String BOOKINGS = "bookings";

    private Context context;
    private String cell;
    private JSONArray bookings;
    private List<String> times;

    JSONObject configuration;
    private int stepInterval;
    private ContentBinder itemBinder;
    private Theme theme;

    /**
     * Constructor for BookingListAdapter, extracts bookings and sorts them starting
     * from earliest starting time.
     * It also fills the schedule with empty bookings for the time slots with no
     * reservations.
     *
     * @param context The context from which the adapter is used.
     * @param configuration The view configuration.
     * @param schedule The schedule object to be bound to the adapter.
     * @param times List of times of this list.
     * @param stepInterval The interval of each step in seconds.
     */
    public BookingListAdapter(Context context, JSONObject configuration, JSONObject schedule, List<String> times, int stepInterval) {
        // times must not be empty: its first and last entries become the day bounds below, and
        // get(0) throws on an empty list.
        this.context = context;
        this.stepInterval = stepInterval;
        this.times = times;

        this.configuration = configuration;
        // The last time is the start of the final slot, not closing time, which is why
        // fillArrayWithEmptyBookings adds 5 minutes to the end.
        bookings = getBookings(schedule, times.get(0), times.get(times.size() - 1));

        // With no layout entry, cell stays null and getCellLayout is given null.
        if (configuration.has("layout")) {
            JSONObject layout = configuration.optJSONObject("layout");
            if (layout != null) {
                this.cell = layout.optString("cell");
            }
        }

        if(configuration.has("itembindings")) {
            // With no itembindings, itemBinder stays null and getView skips binding.
            itemBinder = new ContentBinder(configuration.optJSONArray("itembindings"));
        }

        theme = ThemeBuilder.getInstance(context);
    }

    /**
     * Defines and extracts bookings from the schedule parameter.
     * @param schedule Schedule for a person/resource
     * @param dayStart Beginning of the day (opening hours).
     * @param dayEnd End of the day (closing hours).
     * @return Returns the schedule in JSONArray type.
     */
    private JSONArray getBookings(JSONObject schedule, String dayStart, String dayEnd) {
        JSONArray bookings = null;

        try {
            // Open schedule and select bookings
            bookings = schedule.getJSONArray(BOOKINGS);

            // Extract bookings from schedule, add valid bookings to new array
            JSONArray temp = new JSONArray();
            int startTime;
            int endTime;
            for (int i = 0; i < bookings.length(); i++) {
                // Remove date from field and convert to int
                startTime = convertTimeToInt(getTimeFromDateFormat(bookings.optJSONObject(i).getString(START_TIME)));
                endTime = convertTimeToInt(getTimeFromDateFormat(bookings.optJSONObject(i).getString(END_TIME)));

                // Check if booking is valid
                if(isBookingValid(startTime, endTime, dayStart, dayEnd)) {
                    // The same object from the input array is modified in place, so START_INT and
                    // END_INT are also added to the caller's schedule JSON.
                    JSONObject currentBooking = bookings.optJSONObject(i);

                    // Add start and end (as ints) to this booking
                    currentBooking.put(START_INT, startTime);
                    currentBooking.put(END_INT, endTime);

                    // Add to new JSONArray
                    temp.put(currentBooking);
                }
            }

            // Sort bookings starting from smallest value (earliest date)
            bookings = JSONUtil.sortLong(temp, START_INT, true);

            // Add placeholder bookings
            bookings = fillArrayWithEmptyBookings(bookings, dayStart, dayEnd);

        } catch (JSONException e) {
            Log.d(TAG, "Could not parse JSONArray containing bookings.");
        }
        return bookings;
    }

    /**
     * Fills the bookings JSONArray with empty bookings for each timestep where there are no bookings.
     * @param bookings The bookings to have empty cells filled in.
     * @param current  The current time of this portion of the schedule.
     * @param end The time which to end the creation of empty cells at.
     * @return A JSONArray with filled with real bookings and empty placeholders.
     */
    private JSONArray fillArrayWithEmptyBookings(JSONArray bookings, String current, String end) {
        // Convert times to numbers and add 5 minutes to the end time
        int currentTime = convertTimeToInt(current);
        // Adding 300 seconds makes the last slot, which starts exactly at dayEnd, pass the
        // currentTime < endTime check so one row is produced per entry in times. For example, a
        // 09:30 end gives 34200 + 300 = 34500.
        int endTime = convertTimeToInt(end)+convertTimeToInt("00:05");

        JSONArray jsonArray = new JSONArray();

        // Check if there are any bookings and if not create empty bookings
        if(bookings.length() == 0) {
            // Uses stepInterval just like generateTimes, so the row count matches the times list.
            while(currentTime < endTime) {
                jsonArray.put(new JSONObject());
                currentTime += stepInterval;
            }
        } else {
            try {
                // i for counting length of booking array
                // json object containing data for ongoing slot
                int i = 0;
                JSONObject ongoing = new JSONObject();
                ongoing.put(ONGOING, true);

                // Loop through until end of schedule
                while (currentTime < endTime) {
                    // A booking only matches when its start falls exactly on the slot grid; an
                    // off-grid or overlapping start is passed over so later bookings still match.
                    JSONObject currentBooking = bookings.getJSONObject(i);

                    // Top of a booking
                    int bookingStart = currentBooking.getInt(START_INT);
                    int bookingEnd = currentBooking.getInt(END_INT);
                    if (currentTime == bookingStart) {
                        // Check if booking is over a single time slot
                        if(bookingEnd == bookingStart + stepInterval) {
                            // Create booking with only one slot and add to schedule
                            JSONObject singleBooking = new JSONObject(currentBooking.toString());
                            singleBooking.put(SINGLE_SLOT, true);
                            jsonArray.put(singleBooking);
                            currentTime += stepInterval;
                        } else {
                            // Booking is longer (top + middle + bottom)
                            // Add booking top
                            jsonArray.put(currentBooking);
                            currentTime += stepInterval;

                            // Add middle slots of current booking
                            while (currentTime < bookingEnd) {
                                // Check so that only middle parts are added (not bottom slot)
                                if (currentTime != bookingEnd - stepInterval) {
                                    // Only attributes are copied into middle rows, so they have no
                                    // "id" and are typed by ONGOING in getItemViewType. A booking
                                    // without attributes gives middle rows without attributes.
                                    JSONObject attributes = currentBooking.optJSONObject("attributes");
                                    JSONObject ongoingSlot = new JSONObject(ongoing.toString());
                                    ongoingSlot.put("attributes", attributes);
                                    jsonArray.put(ongoingSlot);
                                }
                                currentTime += stepInterval;
                            }

                            // Add booking bottom
                            JSONObject lastSlot = new JSONObject(currentBooking.toString());
                            lastSlot.put(LAST_SLOT, true);
                            jsonArray.put(lastSlot);
                        }

                        // Increment booking count if not at end of bookings
                        if (i < bookings.length() - 1) {
                            i++;
                        }
                    } else if (bookingStart < currentTime && i < bookings.length() - 1) {
                        // Booking cannot be placed on the slot grid, move to the next one
                        i++;
                    } else {
                        // Empty slot
                        jsonArray.put(new JSONObject());
                        currentTime += stepInterval;
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "Could not add empty objects to jsonArray.", e);
            }
        }

        return jsonArray;
    }


    @Override
    public int getCount() {
        return bookings != null?bookings.length():0;
    }

    @Override
    public Object getItem(int i) {
        return bookings != null?bookings.opt(i):null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows fall into five types: 0 empty, 1 single slot, 2 booking top, 3 booking bottom, 4
        // middle. Only entries with an "id" count as real bookings.
        JSONObject current = bookings.optJSONObject(position);

        int type;

        if(current.has("id")) {
            if(current.has(SINGLE_SLOT)) {
                type = 1;
            } else if(current.has(LAST_SLOT)) {
                type = 3;
            } else {
                type = 2;
            }
        } else if(current.has(ONGOING)) {
            type = 4;
        } else {
            type = 0;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of types from getItemViewType so recycled views are reused only
        // for their own layout.
        return 5;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        JSONObject currentBooking = null;
        try {
            currentBooking = bookings.getJSONObject(position);
        } catch (JSONException e) {
            Log.d(TAG, "Could not get current booking.", e);
        }

        // A recycled view was created for this same view type, so its layout already fits this
        // row.
        if (view == null) {
            // Create view according to type if not recycled otherwise
            int cellLayout;
            if(getItemViewType(position) == 1) {
                cellLayout = UIBuilderFactory.getInstance(context).getCellLayout(cell, R.layout.celldefault);
            } else if(getItemViewType(position) == 2) {
                cellLayout = R.layout.cellbooking_top;
            } else if(getItemViewType(position) == 3) {
                cellLayout = R.layout.cellbooking_bottom;
            } else if(getItemViewType(position) == 4) {
                cellLayout = R.layout.cellbooking_middle;
            } else {
                cellLayout = R.layout.cellbooking_empty;
            }
            view = UIBuilderFactory.getInstance(context).createView(context, viewGroup, cellLayout, null, null);
        }

        if (itemBinder != null) {
            itemBinder.bind(context, view, new JSONContent(currentBooking));
        }

        // Set background color depending on booking type, if configured
        String backgroundColor = getBackgroundColor(getBookingType(currentBooking));
        if(backgroundColor != null) {
            theme.setBackgroundColor(context, view.findViewById(R.id.booking_item_container), backgroundColor);
        }

        TextView time = (TextView)view.findViewById(R.id.time_text);
        // The row index is also the times index. This assumes one row per time, which holds while
        // every booking lies on the step grid.
        time.setText(times.get(position));

        return view;
    }

    /**
     * Get background color depending of booking type.
     * @param type Booking type.
     * @return Returns the hex value for attributes color.
     */
    private String getBackgroundColor(String type) {
        String color = null;
        try {
            // A missing attributecolors object or a missing entry for this type gives null, and no
            // background is set.
            color = configuration.getJSONObject("attributecolors").getString(type);
        } catch (JSONException e) {
            // No color configured for this type
        }
        return color;
    }

    /**
     * Gets the vale from attributes: type.
     * @param booking The booking to be checked.
     * @return Type of current booking.
     */
    private String getBookingType(JSONObject booking) {
        String bookingType = "notype";
        try {
            bookingType = booking.getJSONObject("attributes").getString("type");
        } catch (JSONException e) {
            // Booking has no type, keep default
        }
        return bookingType;
    }

    /**
     * Checks if the given booking is valid.
     * @param bookingStart Start time of booking.
     * @param bookingEnd Stop time of booking.
     * @param dayStart Beginning of the day (opening hours).
     * @param dayEnd End of the day (closing hours).
     * @return Boolean telling if booking is valid (true) or not (false).
     */
    private boolean isBookingValid(int bookingStart, int bookingEnd, String dayStart, String dayEnd) {
        boolean isValid = false;
        int start = convertTimeToInt(dayStart);
        int end = convertTimeToInt(dayEnd);

        // Check if dayStart is before dayEnd and if booking is within valid times
        if(start < end && (bookingStart >= start && bookingEnd <= end + stepInterval && bookingEnd > bookingStart)) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Gets the time from date+time format in booking objects.
     * @param timeAndDate The date+time String to be converted.
     * @return A String of only the time part of the full date+time string.
     */
    private String getTimeFromDateFormat(String timeAndDate) {
        return timeAndDate.substring(11);
    }

    /**
     * Converts a String time format (HH:MM) to an int of total seconds.
     * @param time The time that is to be converted.
     * @return An integer representing the total seconds corresponding to the parameter time.
     */
    private int convertTimeToInt(String time) {
        // Only hours and minutes count; any seconds are ignored. For example, "09:30" gives 34200.
        int iTime = (Integer.parseInt(time.substring(0, 2)) * 3600) + (Integer.parseInt(time.substring(3, 5)) * 60);
        return iTime;
    }
}
