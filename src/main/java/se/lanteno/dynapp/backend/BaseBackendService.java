package se.lanteno.dynapp.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import se.lanteno.dynapp.view.backend.Backend;

/**
 * Base of the services that run backend requests: reads the backend and path from the extras
 * that {@link BackendHelper} writes and gets the backends from the {@link BackendActionRouter}.
 */
public abstract class BaseBackendService extends Service {

	/**
	 * The tag the service logs under.
	 */
	protected abstract String getServiceTag();

	/**
	 * The backend named by the intent, or the default backend when it names none.
	 */
	protected Backend getBackend(Intent intent) {
		String name = intent.getStringExtra("se.lanteno.dynapp-backend");
		return BackendActionRouter.getInstance(this).buildBackend(
				name != null ? name : BackendHelper.DEFAULT_BACKEND, null);
	}

	/**
	 * The path of the request below the backend URL.
	 */
	protected String getBackendPath(Intent intent) {
		return intent.getStringExtra("se.lanteno.dynapp-path");
	}

	/**
	 * Reads the backends again from the current data.
	 */
	protected void loadBackendConfiguration() {
		Log.d(getServiceTag(), "Reloading backend configuration");
		BackendActionRouter.getInstance(this).onGroupChanged(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
