/*
 * Turns the start intents sent by BackendHelper into asynchronous GET or POST tasks, or reloads
 * the backend configuration. Each start reads the body, reply tag and return type from the extras
 * and picks a request processor from the app config. It then builds the task for the backend and
 * path in the intent, arms a BackendTimeoutHandler with that backend's timeout and runs the task
 * with the body as its only argument.
 */
package se.lanteno.dynapp.backend;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.DefaultRequestProcessor;
import se.lanteno.dynapp.RequestProcessor;
import se.lanteno.dynapp.view.backend.Backend;
import se.lanteno.dynapp.view.backend.ReturnType;

/**
 * The BackendService handles the GET, POST and configuration reload requests
 * started through {@link BackendHelper}.
 * <p/>
 * Each request is executed in a task that is cancelled when the backend's
 * timeout is reached.
 */
public class BackendService extends BaseBackendService {
	private static final String TAG = BackendService.class
			.getSimpleName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		BaseAsyncTask task = null;
		final String bodyText = intent.getStringExtra("se.lanteno.dynapp-body");
		final String tag = intent.getStringExtra("se.lanteno.dynapp-tag");
		// A missing extra defaults to STRING, so the response body arrives as text.
		ReturnType returnType = (ReturnType) intent
				.getSerializableExtra("returnType");
		if (returnType == null) {
			returnType = ReturnType.STRING;
		}

		RequestProcessor processor;
		// If the config cannot be read, requests still go out through DefaultRequestProcessor.
		try {
			final AppConfig config = AppConfig.readAppConfig(this);
			processor = config.getProcessor();
		} catch (IOException e) {
			Log.e(TAG, "Could not read config, using default request processor",
					e);
			processor = new DefaultRequestProcessor();
		}

		if ("se.lanteno.dynapp-get".equals(action)) {
			task = new GetAsyncTask(this, processor,
					getBackend(intent), getBackendPath(intent), tag, returnType);
		} else if ("se.lanteno.dynapp-post".equals(action)) {
			task = new PostAsyncTask(this, processor,
					getBackend(intent), getBackendPath(intent), tag, returnType);
		} else if ("se.lanteno.dynapp-reload-configuration".equals(action)) {
			loadBackendConfiguration();
		}
		if (task != null) {
			final Backend backend = getBackend(intent);
			// The timer is armed before the task runs, so the delay counts from submission.
			BackendTimeoutHandler backendTimeoutHandler = new BackendTimeoutHandler(task);
			backendTimeoutHandler.stopLoadingAfterSeconds(backend.getTimeout());

			execute(task, bodyText);
		}

		// The system will not recreate the service on its own if it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Executes a task, on the thread pool executor where the platform
	 * supports it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void execute(BaseAsyncTask task, final String bodyText) {
		// From API 12 on, tasks run on the shared thread pool so several requests can proceed at
		// once; older platforms use execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { bodyText });
		} else {
			task.execute(bodyText);
		}
	}

	@Override
	protected String getServiceTag() {
		return TAG;
	}
}
