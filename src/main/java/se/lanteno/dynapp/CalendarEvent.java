/*
 * Builds a calendar insert Intent from a JSON descriptor whose startdate, enddate and title
 * entries are resolved against content through ValueResolver. parse creates the event from those
 * three values. Description, location and the all-day flag are set afterwards through setters, and
 * createIntent adds each of them only when present.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;

public class CalendarEvent {
    private static final String TAG = CalendarEvent.class.getSimpleName();
    public static final String ALL_DAY = "allday";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private final Date start;
    private final Date end;
    private final String title;
    private String description;
    private String location;
    private boolean allDay;

    private CalendarEvent(Date start, Date end, String title) {
        this.start = start;
        this.end = end;
        this.title = title;
    }

    /**
     * A null DateFormat is rejected before any value is resolved. A resolved date string the
     * format cannot read throws ParseException, so no event is returned without a start or end
     * date. Missing descriptor keys are passed on as empty strings by optString.
     */
    public static CalendarEvent parse(Context context, DateFormat dateFormat, JSONObject descriptor, Content content) throws ParseException {
        if(dateFormat == null) {
            throw new IllegalArgumentException("Can not create new CalendarEvent without DateFormat.");
        }
        Date start = dateFormat.parse(ValueResolver.getValue(context, descriptor.optString(START_DATE), content));
        Date end = dateFormat.parse(ValueResolver.getValue(context, descriptor.optString(END_DATE), content));
        String title = ValueResolver.getValue(context, descriptor.optString("title"), content);
        return new CalendarEvent(start, end, title);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public Intent createIntent() {
        if(TextUtils.isEmpty(title)) {
            Log.d(TAG, "Will not create intent to add calendar event without a title.");
        }
        // Begin and end are passed as epoch milliseconds from Date.getTime. Description and
        // location are added only when non-empty, and the all-day extra only when the flag is
        // true, so unset values add no extra to the intent.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime())
                .putExtra(CalendarContract.Events.TITLE, title);

        addExtraIfPresent(intent, CalendarContract.Events.DESCRIPTION, description);
        addExtraIfPresent(intent, CalendarContract.Events.EVENT_LOCATION, location);
        addAllDayExtra(intent);
        return intent;
    }

    private void addExtraIfPresent(Intent intent, String name, String value) {
        if(!TextUtils.isEmpty(value)) {
            intent.putExtra(name, value);
        }
    }

    private void addAllDayExtra(Intent intent) {
        if(allDay) {
            intent.putExtra(CalendarContract.Events.ALL_DAY, true);
        }
    }
}
