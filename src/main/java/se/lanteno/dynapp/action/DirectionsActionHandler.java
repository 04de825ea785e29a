/*
 * Opens map directions to the destination in the action parameter through a view intent on a maps
 * web URL. The handler is offered only when the directions availability check passes.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.Availability;
import se.lanteno.dynapp.util.IntentUtil;
import se.lanteno.dynapp.util.SetUtil;

public class DirectionsActionHandler extends BaseActionHandler {

    public static final String DIRECTIONS = "directions";

    private static final Set<String> supportedActions = SetUtil.with(DIRECTIONS);
    private static final String TAG = DirectionsActionHandler.class.getSimpleName();

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        if (!TextUtils.isEmpty(action.getParameter())) {
            try {
				// The destination is URL-encoded so spaces and punctuation survive in the query;
				// Main St 1 becomes Main+St+1.
				String encoded = URLEncoder.encode(action.getParameter(), "utf-8");
				IntentUtil.intentAction(context, Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + encoded));
				return true;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support; should encoding still fail,
                // the method returns false.
                Log.e(TAG, "Could not create URI", e);
            }
        }
        return false;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }

    @Override
    public boolean canHandle(Context context, String action) {
        return supportedActions.contains(action) && Availability.canProvideDirections(context);
    }
}
