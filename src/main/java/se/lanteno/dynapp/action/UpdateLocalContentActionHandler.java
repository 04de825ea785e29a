package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.store.ContentModificationStore;
import se.lanteno.dynapp.util.SetUtil;

/**
 * This {@link ActionHandler} will update the local content storage with the
 * values supplied in the parameter.
 * <p>
 * The action parameter is expected in this form:
 * 
 * <pre>
 * {
 *   "content": &lt;name of content to be updated>,
 *   "uid": &lt;id of object to update>,
 *   "key": &lt;key to update>,
 *   "value": &lt;new value>
 * }
 * </pre>
 * 
 */
public class UpdateLocalContentActionHandler extends BaseActionHandler {
	public static final String UPDATE_LOCAL_CONTENT = "update-local-content";

	private static final String TAG = UpdateLocalContentActionHandler.class
			.getSimpleName();

	private static final Set<String> supportedActions = SetUtil
			.with(UPDATE_LOCAL_CONTENT);

	@Override
	protected boolean checkedHandle(final Context context, final Action action) {
		// Stays false when the parameter is missing or is not valid JSON, so the action counts as
		// unhandled.
		boolean handled = false;
		try {
			final JSONObject values = action.getParameterAsJSONObject();
			if (values != null) {
				// Missing fields are passed on as null, not as empty strings.
				final String content = values.optString("content", null);
				final String uid = values.optString("uid", null);
				final String key = values.optString("key", null);
				final String value = values.optString("value", null);

				ContentModificationStore.getInstance().update(content, uid, key,
						value);

				handled = true;
			}
		} catch (final JSONException e) {
			Log.e(TAG, "Failed to update local content", e);
		}

		return handled;
	}

	@Override
	public Set<String> supportedActions() {
		return supportedActions;
	}
}
