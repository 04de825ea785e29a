package se.lanteno.dynapp.backend;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.view.backend.Backend;

/**
 * The BackendActionRouter is responsible of transforming a send-action to a
 * send-action-task. The flow goes something like this:
 * <ol>
 * <li>Bind content using bindings in configuration</li>
 * <li>Resolve backend from backends in configuration, default to the "default" backend</li>
 * <li>Instantiate the backend object from the above configuration
 * <li>Create an instance of SendActionTask with the backend, configuration and content
 * <li>Execute the SendActionTask</li>
 * </ol>
 * 
 */
public class BackendActionRouter implements OnGroupChanged {
	private static final String TAG = BackendActionRouter.class.getSimpleName();
	public static final String BACKEND = "backend";
	public static final String BACKENDS = "backends";
	public static final String DATA_OBJECTS = "dataobjects";

	private static BackendActionRouter instance = null;

	private final Context context;

	/**
	 * A random group id per instance, used both to register for changes and to read the
	 * configuration.
	 */
	private final String group = UUID.randomUUID().toString();

	private JSONObject backends;

	/**
	 * Only the application context is kept, so the singleton does not hold on to an activity.
	 */
	protected BackendActionRouter(Context context) {
		this.context = context.getApplicationContext();
		DataProvider.register(this.context, this, group);

		updateConfiguration();
	}

	/**
	 * Lazy singleton with no synchronization, so it should only be created from one thread; later
	 * context arguments are ignored.
	 */
	public static BackendActionRouter getInstance(Context context) {
		if (BackendActionRouter.instance == null) {
			BackendActionRouter.instance = new BackendActionRouter(context);
		}

		return BackendActionRouter.instance;
	}

	/**
	 * root.json names the file holding the backends object; any failure here falls back to the
	 * defaults alone.
	 */
	private void updateConfiguration() {
		try {
			final DataProvider provider = new DataProvider(context, group);
			JSONObject baseConfiguration = new JSONObject(
					provider.getString("root.json"));
			this.backends = new JSONObject(provider.getString(baseConfiguration
					.getString(BACKENDS)));
		} catch (Exception e) {
			Log.e(TAG,
					"Could not update configuration, adding default dynappdataobjects backend",
					e);
			backends = null;
		}

		// The URL is filled in first, then the defaults are added, so a configured default backend
		// without a URL still gets the entity URL.
		backends = BackendHelper.addDefaultURLIfMissing(context, backends);
		backends = BackendHelper.addDefaultBackendsIfNeeded(context, backends);
	}

	/**
	 * Executes the {@code content} against the configured back end for the
	 * application.
	 * <p>
	 * If the {@code configuration} specifies "backend": non-default then a
	 * specific location is used, otherwise a default location.
	 * </p>
	 * <p>
	 * Overwrite this method to change the way send backend request is done, eg.
	 * replace existing handler with custom one.
	 * 
	 * @param activity
	 *            this will be used as the context for {@link ContentBinder}
	 * @param configuration
	 *            the {@link JSONObject} that is used to configure the task
	 * @param content
	 *            this content is sent as-is to the backend if the
	 *            configuration has "sendall" set, otherwise the bindings are
	 *            applied to it
	 * @param origin
	 *            the {@link ViewAffinity} of the object where the "send-action"
	 *            originated.
	 */
	public void handleSendAction(final FragmentActivity activity,
			final JSONObject configuration, final String content,
			final ViewAffinity origin) {
		if (backends == null) {
			Log.e(TAG, "No backends present.");
		} else if (configuration == null) {
			Log.e(TAG, "No configuration for backend request");
		} else {
			JSONObject boundContent = null;
			String sendContent = null;

			try {
				// With sendall, the raw content is sent and no bindings are applied; boundContent
				// is then replaced with an empty object below.
				if (configuration.optBoolean("sendall", false)) {
					sendContent = content;
				} else {
					JSONArray bindings;
					try {
						if (content != null) {
							boundContent = new JSONObject(content);
						} else {
							boundContent = new JSONObject();
						}
						bindings = configuration.optJSONArray("bindings");

						// The bound values are sent to the backend
						final JSONObject bound = ContentBinder.bindValues(
								activity, boundContent, bindings);
						// A null binding result leaves sendContent null, but the task is still
						// executed.
						if (bound != null) {
							sendContent = bound.toString();
						}

					} catch (final JSONException e) {
						Log.e(TAG, "Content is not a valid JSONObject", e);
						// Invalid content JSON aborts the send, and no task is started.
						return;
					}
				}

				if (boundContent == null) {
					// No bindings ==> default to empty object as content
					boundContent = new JSONObject("{}");
				}

				final String backend = configuration.optString(
						BackendActionRouter.BACKEND, BackendHelper.DEFAULT_BACKEND);

				// A backend name missing from the backends object throws JSONException, which is
				// caught below and only logged.
				final Backend backendObject = new Backend(backends.getString(backend),
						new JSONContent(boundContent));

				executeTask(activity, backendObject, configuration, sendContent, origin);
			} catch (JSONException e) {
				Log.e(TAG, "Could not find backend configuration");
			}
		}
	}

	protected void executeTask(FragmentActivity activity, Backend backend, JSONObject configuration, String sendContent, ViewAffinity origin){
		final SendActionTask task = new SendActionTask(activity, backend, configuration, sendContent, origin);
		BackendTimeoutHandler backendTimeoutHandler = new BackendTimeoutHandler(task);
		// The timeout is scheduled before execution; a timeout of zero or less means no timeout is
		// applied.
		backendTimeoutHandler.stopLoadingAfterSeconds(backend.getTimeout());
		task.execute();
	}
	
	/**
	 * Returns null when the backend name is not configured.
	 */
	public Backend buildBackend(String backend, Content content){
		Backend result;
		try {
			result = new Backend(backends.getString(backend), content);
		} catch (JSONException e) {
			Log.e(TAG, "Could not build backend", e);
			result = null;
		}
		
		return result;
	}

	/**
	 * Reloads the backends whenever the registered data group changes.
	 */
	@Override
	public void onGroupChanged(String group) {
		updateConfiguration();
	}

}
