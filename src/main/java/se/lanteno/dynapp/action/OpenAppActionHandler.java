/*
 * Launches another app named by the action's configuration. checkedHandle first tries the
 * configured package's launch intent. When the package has none, it falls back to viewing the
 * configured scheme URI. If starting either one throws, it runs the configured failaction as a new
 * action built from JSON.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.SetUtil;

public class OpenAppActionHandler extends BaseActionHandler {

    public static final String OPEN_APP = "openapp";

    private static final String TAG = OpenAppActionHandler.class.getSimpleName();
    private static final Set<String> supportedActions = SetUtil.with(OPEN_APP);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        boolean ok = false;
        JSONObject configuration = action.getConfiguration(new DataProvider(context));
        if (configuration == null) {
            Log.e(TAG, "Could not resolve configuration for action " + action.getAction());
        } else {
            String appPackage = configuration.optString("package");
            PackageManager manager = context.getPackageManager();
            Intent appIntent = manager.getLaunchIntentForPackage(appPackage);
            try {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity, which selects the scheme fallback.
                if (appIntent == null) {
                    // Alt intent
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    // getString throws when scheme is absent; that also lands in the catch and
                    // triggers the failaction.
                    Uri appUri = Uri.parse(configuration.getString("scheme"));
                    webIntent.setData(appUri);
                    context.startActivity(webIntent);
                } else {
                    context.startActivity(appIntent);
                }
                ok = true;
            } catch (Exception e) {
                // Handle failaction
                JSONObject failAction;
                try {
                    // Without a failaction object the method returns false.
                    failAction = configuration.getJSONObject("failaction");
                } catch (JSONException jsonException) {
                    Log.d(TAG, "Could not resolve failaction " + jsonException);
                    return ok;
                }
                // The fail action binds against the action content first and the selection only as
                // a fallback.
                Content content = action.getContentAsContent() != null ? action.getContentAsContent() : action.getSelectionAsContent();
                // The outcome of handling the fail action becomes this handler's result.
                ok = new Action.Builder().fromJson(context, failAction, content).buildAndHandle(context);
            }
        }
        return ok;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }
}
