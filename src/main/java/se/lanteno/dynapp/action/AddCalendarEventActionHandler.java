/*
 * Turns an add-calendar-event action into a calendar event and starts that event's intent.
 * checkedHandle loads the action's JSON configuration and picks the data to bind against. It
 * parses a CalendarEvent using a formatter built from the configured date format, then fills in
 * description, location and the all-day flag from configured templates. It returns true only when
 * an activity was started. Missing configuration, a parse failure or no matching activity all give
 * false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.CalendarEvent;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.binder.DateFormatHelper;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Handler for Add Calendar Event.
 */
public class AddCalendarEventActionHandler extends BaseActionHandler {
    private static final String ADD_CALENDAR_EVENT = "add-calendar-event";

    /**
     * Single-element set that the base class checks before checkedHandle runs.
     */
    private static final Set<String> supportedActions = SetUtil.with(ADD_CALENDAR_EVENT);
    private static final String TAG = AddCalendarEventActionHandler.class.getSimpleName();

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        JSONObject config = action.getConfiguration(new DataProvider(context));
        if (config != null) {
            Content content;
            // The selection takes precedence over the action content as the data that event fields
            // are resolved against.
            if (action.getSelectionAsContent() != null) {
                content = action.getSelectionAsContent();
            } else {
                content = action.getContentAsContent();
            }
            // The date format template is resolved against the action content, not the chosen
            // selection, and becomes the formatter that CalendarEvent.parse uses.
            String dateFormat = ValueResolver.getValue(context, config.optString("dateformat"), action.getContentAsContent());
            DateFormat formatter = DateFormatHelper.getDateFormatter(dateFormat);
            try {
                CalendarEvent calendarEvent = CalendarEvent.parse(context, formatter, config, content);
                calendarEvent.setDescription(ValueResolver.getValue(context, config.optString("description"), content));
                calendarEvent.setLocation(ValueResolver.getValue(context, config.optString("location"), content));
                // Boolean.parseBoolean gives true only for the text true in any letter case, so a
                // missing or unresolved allday value gives a timed event.
                calendarEvent.setAllDay(Boolean.parseBoolean(ValueResolver.getValue(context, config.optString("allday"), content)));

                Intent intent = calendarEvent.createIntent();
                // The intent is started only when some activity can take it; otherwise control
                // falls through to return false.
                if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
					return true;
                }
            } catch (ParseException e) {
                Log.e(TAG, "Failed to parse CalendarEvent from configuration: " + config, e);
            }
        } else {
            Log.d(TAG, "Can't add a calendar entry without configuration.");
        }
        return false;
    }
}
