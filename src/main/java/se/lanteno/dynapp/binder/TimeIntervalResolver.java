/*
 * Turns two content values into one "start - end" text. It reads the start and end keypaths and
 * both date patterns from the resolver's JSON config, parses each value with the input pattern,
 * and formats both with the output pattern. keys reports the same four config strings that resolve
 * reads.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.SetUtil;

public class TimeIntervalResolver implements Resolver {

    public static final String TYPE = "timeinterval";
    private static final String TAG = TimeIntervalResolver.class.getSimpleName();

    @Override
    public String type() {
        // This must stay equal to TYPE, because ValueResolver stores resolvers in its map under
        // this string.
        return "timeinterval";
    }

    @Override
    public Object resolve(Context context, ValueResolver resolver, JSONObject resolverInfo,
            Content content, String key) {
        // Because of this empty default, a missing config field, an unreadable value or a parse
        // error yields "" rather than null. ValueResolver only takes a source's fallback on null,
        // so the fallback is not used here.
        String text = "";
        try {
            String startValueId = resolverInfo.getString("startvalue");
            String startValueString = ContentHelper.valueForKeypath(context, content, startValueId);
            String endValueId = resolverInfo.getString("endvalue");
            String endValueString = ContentHelper.valueForKeypath(context, content, endValueId);

            String inputFormat = resolverInfo.getString("informat");
            DateFormat parserFormat = DateFormatHelper.getDateFormatter(inputFormat);
            // Both values must match the input pattern; a mismatch throws, and the catch below
            // logs it.
            final Date startDate = parserFormat.parse(startValueString);
            final Date endDate = parserFormat.parse(endValueString);

            String outputFormat = resolverInfo.getString("outformat");
            // The same variable is reused for the output formatter, so both dates share one output
            // pattern.
            parserFormat = DateFormatHelper.getDateFormatter(outputFormat);
            text = parserFormat.format(startDate) + " - " + parserFormat.format(endDate);
        } catch (Exception e) {
            Log.d(TAG, "Could not parse date.", e);
        }

        return text;
    }

    @Override
    public Set<String> keys(ValueResolver resolver, JSONObject resolverInfo, Content content, String key) {
        try {
            // A missing field of any of the four makes getString throw, and the result is then an
            // empty set.
            return SetUtil.with(resolverInfo.getString("startvalue"), resolverInfo.getString("endvalue"),
                    resolverInfo.getString("informat"), resolverInfo.getString("outformat"));
        }
        catch (JSONException e) {
            return Collections.emptySet();
        }
    }
}
