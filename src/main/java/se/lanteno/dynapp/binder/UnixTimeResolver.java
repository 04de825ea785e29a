/*
 * Converts an epoch-millisecond value taken from content into formatted date text. resolve looks
 * up the keypath stored under the binding key in the config, parses it as a long, and formats it
 * with the "dateformat" pattern. keys reports that same keypath.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.SetUtil;

public class UnixTimeResolver implements Resolver {

    public static final String TYPE = "unixtime";

    private static final String TAG = UnixTimeResolver.class.getSimpleName();

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public Object resolve(Context context, ValueResolver resolver, JSONObject resolverInfo,
            Content content, String key) {
        // This holds the raw content value. If any caught step fails, it is returned unformatted.
        // A null lookup also ends in the NumberFormatException branch, so null is returned and
        // ValueResolver can try its fallback.
        String text = ContentHelper.valueForKeypath(context, content,
                resolverInfo.optString(key));

        try {
            String format = resolverInfo.getString("dateformat");
            DateFormat parserFormat = DateFormatHelper.getDateFormatter(format);
            // Date takes milliseconds since the epoch, so "0" is the epoch start, and a value in
            // seconds would format close to it.
            Date myDate = new Date(Long.parseLong(text));

            text = parserFormat.format(myDate);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Could not parse date", nfe);
        } catch (JSONException je) {
            Log.e(TAG, "Could not read date format", je);
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "Invalid date format: " + resolverInfo.optString("dateformat"), iae);
        }

        return text;
    }

    @Override
    public Set<String> keys(ValueResolver resolver, JSONObject resolverInfo, Content content, String key) {
        String path = resolverInfo.optString(key);
        // An empty or absent keypath gives no keys rather than a set holding "".
        return TextUtils.isEmpty(path) ? Collections.<String>emptySet() : SetUtil.with(path);
    }
}
