/*
 * Reformats a date string taken from the content, or from the event bus when the content has none.
 * The string is parsed with the binding's "in" pattern and printed with its "out" pattern, first
 * in the default locale and then once in English. On failure the unformatted value, if any, is
 * returned, or null when "strict" is set. keys() reports the "value" path.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.event.EventBusHelper;
import se.lanteno.dynapp.event.EventBusNotFoundException;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.util.SetUtil;

public class DateFormatResolver implements Resolver {
	
	public static final String TYPE = "dateformat";
	private static final String TAG = DateFormatResolver.class.getSimpleName();
	
	@Override
  public String type() {
    return TYPE;
  }

	@Override
  public Object resolve(final Context context, final ValueResolver resolver,
			final JSONObject source, final Content content,
			final String valueKey) {
		String value = null;
		// strict defaults to false, so a value that can't be reformatted is shown as is.
		boolean strict = source.optBoolean("strict", false);
		try {
			if(content != null) {
				value = content.optString(source.getString("value"));
			}
			// The event bus is only consulted when the content gave no value and the context is an
			// EventBusProvider.
			if(value == null && context instanceof EventBusProvider) {
				String topic = source.getString("value");
				value = EventBusHelper.currentValue(context, topic);
			}
			
			// An empty or missing value yields null even when not strict.
			if(TextUtils.isEmpty(value)) {
				return null;
			}
			
	    DateFormat inFormatter = DateFormatHelper.getDateFormatter(source.getString("in"));
			DateFormat outFormatter = DateFormatHelper.getDateFormatter(source.getString("out"));
			Date parsedDate = inFormatter.parse(value);
			return outFormatter.format(parsedDate);
		} catch (JSONException e) {
			Log.e(TAG, "Could not format with binding: " + source, e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Could not create dateformatter ", e);
		} catch (ParseException e) {
			// Retry with English locale
			Locale locale = Locale.ENGLISH;					
			// Month or day names written in English can fail to parse under a non-English default
			// locale; this second attempt covers that case.
			try {
		    DateFormat inFormatter = DateFormatHelper.getDateFormatter(source.getString("in"), locale);
				DateFormat outFormatter = DateFormatHelper.getDateFormatter(source.getString("out"), locale);
				Date parsedDate = inFormatter.parse(value);
				return outFormatter.format(parsedDate);
			} catch (JSONException e1) {
				Log.e(TAG, "Could not format with binding: " + source, e1);
			} catch (IllegalArgumentException e1) {
				Log.e(TAG, "Could not create dateformatter ", e1);
			} catch (ParseException e1) {
				Log.e(TAG, "Could not parse value as date", e1);
			}
		} catch (EventBusNotFoundException e) {
			Log.e(TAG, "Event bus not found when trying to resolve event value for topic: " + source.optString("value"), e);
		}
		
		// This point is reached only after a logged failure, and strict then suppresses the
		// unformatted value.
		if(strict) {
			value = null;
		}
		
		return value;
	}

	@Override
	public Set<String> keys(final ValueResolver resolver,
			final JSONObject source, final Content content,
			final String valueKey) {
		Set<String> keys;
		try {
			keys = SetUtil.with(new String[]{source.getString("value")});
		} catch (JSONException e) {
			// A binding without "value" has no dependency keys.
			keys = Collections.emptySet();
		}
		return keys;
	}
}
