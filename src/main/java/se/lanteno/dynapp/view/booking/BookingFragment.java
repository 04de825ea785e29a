/*
 * Shows a booking schedule as swipeable per-room lists, built from a JSON document fetched from
 * the backend. onResume starts the request through loadContent. The registered
 * updateBookingHandler parses the reply into content, rooms and roomName. setupBookingSchedule
 * then turns that state into one ListView per room inside bookingPager. The parsed state stays on
 * the fragment and hasLoadedContent is set only after a successful parse, so a recreated view is
 * rebuilt in onCreateView without fetching again. The room chooser menu, the pager pages and
 * roomName all share room indexes.
 */
package se.lanteno.dynapp.view.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.backend.BackendHelper;
import se.lanteno.dynapp.backend.BackendRequestHandler;
import se.lanteno.dynapp.util.JSONUtil;
import se.lanteno.dynapp.view.DynappBaseFragment;
import se.lanteno.dynapp.view.backend.ReturnType;

/**
 * A backend view for displaying a schedule for booking a resource.
 * The view loads a JSON string from the backend using the path specified
 * in the view configuration.
 *
 * Required values from the backend are: stepInterval, rooms, openStart and openEnd.
 * The stepInterval refers to how many seconds each step is supposed to be, i.e. for
 * a resource which can be booked for 30-minute blocks, step interval is 1800.
 * The rooms value is a JSONArray of rooms, each having a name and its own bookings,
 * presented as time slots between the openStart and openEnd times.
 */
public class BookingFragment extends DynappBaseFragment {
    private static final String TAG = BookingFragment.class.getSimpleName();

    /**
     * Keys read from the backend response; ADD_ACTION is instead read from the view configuration.
     */
    public static final String OPEN_START = "openStart";
    public static final String OPEN_END = "openEnd";
    public static final String STEP_INTERVAL = "stepInterval";
    public static final String ROOMS = "rooms";
    public static final String ADD_ACTION = "addaction";

    private LinearLayout booking;
    private TextView title;
    private TextView errorMessage;
    private ProgressBar loadProgress;
    private ViewPager bookingPager;

    /**
     * Full parsed backend response; it is read again for stepInterval, openStart and openEnd when
     * the schedule is built, and it is passed whole to the add action.
     */
    private JSONObject content;
    private JSONArray rooms;
    /**
     * Names kept in the same order as rooms, so index i names pager page i and context menu item
     * i; a room without a name gets "Room " plus its index, e.g. "Room 2".
     */
    private List<String> roomName = new ArrayList<>();

    /**
     * Set only after a 2xx reply with a rooms array parses; while it is false, every onResume
     * fetches again.
     */
    private boolean hasLoadedContent = false;

    /**
     * Factory that creates this view from an Action; the view opens in the detail affinity by
     * default.
     */
    public static class Creator implements ViewCreator {

        @Override
        public BookingFragment create(Action action) {
            return DynappBaseFragment.prepareFragment(new BookingFragment(), action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }
    }

    /**
     * Receives the reply to the GET issued in loadContent. On every reply, whether it succeeds or
     * not, the progress bar is hidden and the pager is made visible at the end.
     */
    BackendRequestHandler updateBookingHandler = new BackendRequestHandler() {
        @Override
        public void onResult(int statusCode, String contentString) {
            if (statusCode >= 200 && statusCode < 300) { // OK
                try {
                    // A null body becomes an empty JSONObject instead of reaching the JSON parser.
                    content = contentString!=null?new JSONObject(contentString):new JSONObject();
                    rooms = JSONUtil.getJSONArray(content, ROOMS);
                    if (rooms != null) {
                        // Save room names for later use
                        for(int i = 0; i < rooms.length(); i++) {
                            roomName.add(rooms.getJSONObject(i).optString("name", "Room " + i));
                        }

                        // Set before setupBookingSchedule so that a later view recreation rebuilds
                        // from this state instead of fetching again.
                        hasLoadedContent = true;
                        setupBookingSchedule();
                        // getCurrentItem is 0 just after the adapter is set, so this shows the
                        // first room's name. If rooms is an empty array, no title is set.
                        if (!roomName.isEmpty()) {
                            setRoomTitle(bookingPager.getCurrentItem()); // First item
                        }
                    } else {
                        // No array found for content key
                        Log.w(TAG, "No array found at " + getItemContentKey());
                        displayError("No bookings to display");
                    }
                } catch (JSONException e) {
                    // Thrown when the body is not a JSON object or when an entry of rooms is not
                    // an object; both cases show the same message as a missing array.
                    Log.e(TAG, "Could not read result as json array", e);
                    displayError("No bookings to display");
                }
            } else {
                Log.e(TAG, "Unexpected status code: " + statusCode);
                // For a non-2xx status nothing is parsed and hasLoadedContent stays false, so the
                // next onResume requests again.
                displayError("Could not fetch bookings");
            }
            hideProgress();
            bookingPager.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFailure(String message) {
            // Unlike onResult, this path leaves the pager's visibility as it was.
            Log.e(TAG, "Could not connect to backend.");
            hideProgress();
            displayError("No bookings to display");
        }
    };

    private void hideProgress() {
        loadProgress.setVisibility(View.GONE);
    }

    private void displayError(String error) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
    }

    private void setRoomTitle(int room) {
        title.setText(roomName.get(room));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The handler is registered with the activity for the started period; loadContent
        // identifies its request with this handler's tag.
        updateBookingHandler.register(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        updateBookingHandler.unregister(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the add item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps a resumed fragment that already holds data from issuing another request.
        if (!hasLoadedContent) {
            loadContent();
        }
    }

    private void loadContent() {
        String path = getConfigurationStringValue("path");
        String backend = getConfigurationStringValue("backend");

        // If path or backend is missing from the configuration, no request is made and no error
        // message is shown; only the warnings from getConfigurationStringValue are logged.
        if (path != null && backend != null) {
            // Clears an error left by an earlier failed attempt before a retry.
            errorMessage.setVisibility(View.GONE);
            loadProgress.setVisibility(View.VISIBLE);
            BackendHelper.get(getActivity(), path, updateBookingHandler.getTag(), backend, ReturnType.STRING);
        }
    }

    /**
     * Get value stored in current views configuration.
     * @param value The value to fetch from configuration.
     */
    private String getConfigurationStringValue(String value) {
        String resolvedValue = null;
        JSONObject configuration = getConfiguration();

        if(configuration != null) {
            // optString with a null fallback returns null for a missing key, so callers can test
            // for absence; a null configuration also yields null.
            resolvedValue = configuration.optString(value, null);
        }
        if (resolvedValue == null) {
            Log.w(TAG, "No " + value + " in configuration");
        }

        return resolvedValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = super.onCreateView(inflater, container, savedInstanceState);

        // Because attachToRoot is true, inflate returns the content container itself, so the
        // lookups below search the booking views inside it.
        View view = inflater.inflate(R.layout.booking, (ViewGroup)containerView.findViewById(R.id.content), true);
        booking = (LinearLayout) view.findViewById(R.id.booking);
        title = (TextView) view.findViewById(R.id.title);
        errorMessage = (TextView) view.findViewById(R.id.error_message);
        loadProgress = (ProgressBar) view.findViewById(R.id.load_progress);
        bookingPager = (ViewPager) view.findViewById(R.id.booking_pager);

        // Context menu and info click listeners
        ImageView info = (ImageView)view.findViewById(R.id.info);
        ImageView chooser = (ImageView)view.findViewById(R.id.chooser);
        info.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Do nothing, this is only to prevent pass-through to underlying elements
                                    }
                                }
        );

        chooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration must come before showContextMenu so that onCreateContextMenu fills
                // the menu with room names.
                registerForContextMenu(view);
                view.showContextMenu();
            }
        });

        theme(view, this.getTheme());

        // The view is recreated after content has already loaded, so the pages are rebuilt from
        // the stored rooms instead of waiting for a new reply.
        if (hasLoadedContent) {
            setupBookingSchedule();
            if (!roomName.isEmpty()) {
                setRoomTitle(bookingPager.getCurrentItem());
            }
            hideProgress();
            bookingPager.setVisibility(View.VISIBLE);
        }

        return addHeaderAndFooter(containerView);
    }

    /**
     * Builds one page per room. Nothing happens when rooms is null or when stepInterval is missing
     * or 0, since a zero step would never advance the time loop in generateTimes. Every ListView
     * shares the same times list, so row i shows the same clock time in every room.
     */
    private void setupBookingSchedule() {
        if(rooms != null) {
            int stepInterval = content.optInt(STEP_INTERVAL, 0);

            if (stepInterval != 0) {
                List<String> times = generateTimes(stepInterval);
                ArrayList<ListView> pages = new ArrayList<>();

                for (int i = 0; i < rooms.length(); i++) {
                    ListView listView = new ListView(getActivity());
                    listView.setDivider(null);
                    // The room object supplies that room's bookings; the adapter also takes the
                    // configuration for cell layout, item bindings and attribute colors.
                    listView.setAdapter(new BookingListAdapter(getActivity(), getConfiguration(), rooms.optJSONObject(i), times, stepInterval));
                    pages.add(listView);
                }

                BookingPagerAdapter bookingPageAdapter = new BookingPagerAdapter(pages);
                bookingPager.setAdapter(bookingPageAdapter);

                // Set page change listener
                bookingPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    // Keeps the title in step both with swipes and with setCurrentItem calls from
                    // the room chooser.
                    @Override
                    public void onPageSelected(int position) {
                        // Set room title
                        setRoomTitle(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });

                // Set scroll listener to keep all pages at the same scroll position
                for(final ListView page : pages) {
                    // A scroll in any page copies the current page's position to all pages, so
                    // switching rooms lands on the same time of day.
                    page.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int i) {

                        }

                        @Override
                        public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                            BookingPagerAdapter adapter = (BookingPagerAdapter)bookingPager.getAdapter();
                            adapter.updateListPositions(bookingPager);
                        }
                    });
                }
            }
        }
    }

    private List<String> generateTimes(int stepInterval) {
        List<String> times;

        // With no content, or when openStart or openEnd is missing or not in "HH:MM" form, an
        // empty list is returned.
        if(content == null) {
            times = new ArrayList<>();
        } else {
            times = new ArrayList<>();

            try {
                // getString throws when either key is missing; that exception, like a parse or
                // substring failure, lands in the catch below.
                String startTime = content.getString(OPEN_START);
                String endTime = content.getString(OPEN_END);

                // Calculate start and end times in seconds
                int start = (Integer.parseInt(startTime.substring(0, 2))*3600)
                        +(Integer.parseInt(startTime.substring(3, 5))*60);
                int end = (Integer.parseInt(endTime.substring(0, 2))*3600)
                        +(Integer.parseInt(endTime.substring(3, 5))*60);

                // Generate times using step interval
                for(int i = start; i < end; i += stepInterval) {
                    // Example: openStart "08:00", openEnd "10:00" and stepInterval 1800 give start
                    // 28800 and end 36000, producing "08:00", "08:30", "09:00" and "09:30". The
                    // end time itself is never listed, and a step that does not divide the span
                    // stops at the last start before end.
                    times.add(String.format("%02d", (i/3600)) + ":" + String.format("%02d", (i%3600)/60));
                }
            } catch (Exception e) {
                Log.d(TAG, "Failed to parse content.", e);
            }
        }

        return times;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the add item; its handling below depends on content having loaded.
        inflater.inflate(R.menu.add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Before content has loaded, every item, the add item included, returns true without any
        // action and without a call to super.
        if (content != null) {
            int itemId = item.getItemId();
            if (itemId == R.id.add) {
                // ADD_ACTION holds a JSON action description in the view configuration; when it is
                // absent, fromJson receives null.
                JSONObject savedAction = this.getConfiguration().optJSONObject(ADD_ACTION);
                // The configured add action receives the full backend response as its content, and
                // as its selection, which the booking form dialog reads.
                new Action.Builder()
                        .fromJson(getActivity(), savedAction, null)
                        .setContent(content.toString())
                        .setSelection(content.toString())
                        .buildAndHandle(getActivity()); // Create an action from the description and handle it
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Room indexes become menu item ids, which onContextItemSelected reads back as pager
        // pages; roomName is filled in the same order, so roomName.get(i) is room i's name.
        if (rooms != null) {
            menu.setHeaderTitle("Choose room");

            for (int i = 0; i < rooms.length(); i++) {
                String title = roomName.get(i);
                // Add menu item
                menu.add(Menu.NONE, i, Menu.NONE, title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        if (rooms == null) {
            result = false;
        } else {
            int itemId = item.getItemId();
            // Smooth-scrolls to the chosen room; the page change listener then updates the title.
            bookingPager.setCurrentItem(itemId, true);
        }

        return result;
    }

    /**
     * The colors here are fixed values; only the title font comes from the supplied Theme, under
     * the key "menuTitle".
     */
    private void theme(View view, Theme theme) {
        RelativeLayout midSection = (RelativeLayout) view.findViewById(R.id.menu_divider);
        booking.setBackgroundColor(Color.parseColor("#ffffff"));
        midSection.setBackgroundColor(Color.parseColor("#ff661a"));
        theme.setFont(title, "menuTitle");
        title.setTextColor(Color.parseColor("#ffffff"));
    }
}
