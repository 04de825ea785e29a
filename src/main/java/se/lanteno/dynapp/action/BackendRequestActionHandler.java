/*
 * Forwards backend-request actions to the BackendActionRouter singleton. checkedHandle derives a
 * parameter string from the action's content and selection and loads the action's configuration.
 * It passes both, with the origin affinity, to handleSendAction. A FragmentActivity context is
 * required, and handleSendAction relies on that when it casts.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.backend.BackendActionRouter;
import se.lanteno.dynapp.util.JSONUtil;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Handler for actions matching the identifier <code>backend-request</code>
 */
public class BackendRequestActionHandler extends BaseActionHandler {
	public static final String BACKEND_REQUEST = "backend-request";

	private static final Set<String> supportedActions = SetUtil.with(BACKEND_REQUEST);
	private static final String TAG = BackendRequestActionHandler.class.getSimpleName();

	@Override
	protected boolean checkedHandle(Context context, Action action) {
		boolean handled = false;
		if (context instanceof FragmentActivity) {
			String content = action.getContent();

            String parameters = null;

            // Content starting with [ is a JSON array sent verbatim, so [1,2] goes out unchanged.
            // Other non-empty content is read as an object and merged with, or replaced by, the
            // selection. Empty content falls back to the raw selection string, which may be null.
            if(!TextUtils.isEmpty(content) && content.startsWith("[")) {
                //Array value, sent as is
                parameters = content;
            }else if(!TextUtils.isEmpty(content)){
                //Content object
                JSONObject selection = action.getSelectionAsJSONObject();
                JSONObject content2 = action.getContentAsJSONObject();

                // If neither the content nor the selection comes back as an object, parameters
                // stays null.
                if(selection != null && content2 != null) {
                    //Both selection and content are provided, merge
                    parameters = JSONUtil.merge(content2, selection).toString();
                }else if(content2 != null) {
                    //Content only
                    parameters = content2.toString();
                }else if(selection != null) {
                    //Selection only
                    parameters = selection.toString();
                }
            }else{
                parameters = action.getSelection();
            }

			JSONObject customConfig = action.getConfiguration(new DataProvider(context));

			// Without configuration nothing is sent and the action reports false, even though
			// parameters were already computed.
			if (customConfig == null) {
				Log.e(TAG, "Could not load backend request configuration for action: " + action);
			} else {
				handleSendAction(context, customConfig, parameters, action.getOriginAffinity());
				handled = true;
			}
		} else {
			Log.e(TAG, BACKEND_REQUEST + " can only be called with an FragmentActivity context");
		}
		return handled;
	}

	@Override
	public Set<String> supportedActions() {
		return supportedActions;
	}

	/**
	 * Protected so a subclass can redirect the send; the cast relies on checkedHandle having
	 * checked for a FragmentActivity.
	 */
	protected void handleSendAction(Context context, JSONObject customConfig, String parameters, ViewAffinity affinity) {
		BackendActionRouter.getInstance(context).handleSendAction((FragmentActivity) context, customConfig, parameters, affinity);
	}
}
