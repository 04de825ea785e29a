package se.lanteno.dynapp.backend;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.RequestProcessor;
import se.lanteno.dynapp.sync.SyncService;
import se.lanteno.dynapp.view.backend.Backend;
import se.lanteno.dynapp.view.backend.ReturnType;

/**
 * Runs one backend request of {@link BackendService} and broadcasts the result {@link Intent}
 * (see {@link BackendHelper#performRequest}) locally under the task's tag, where a
 * {@link BackendRequestHandler} receives it. The parameter is the request body.
 */
public abstract class BaseAsyncTask extends AsyncTask<String, Void, Intent> {

	private final Context context;
	private final RequestProcessor requestProcessor;
	private final Backend backend;
	private final String localUrl;
	private final String broadcastIntentFilter;
	private final ReturnType returnType;

	public BaseAsyncTask(Context context, RequestProcessor requestProcessor, Backend backend,
			String localUrl, String broadcastIntentFilter, ReturnType returnType) {
		this.context = context.getApplicationContext();
		this.requestProcessor = requestProcessor;
		this.backend = backend;
		this.localUrl = localUrl;
		this.broadcastIntentFilter = broadcastIntentFilter;
		this.returnType = returnType;
	}

	/**
	 * Creates the request for the backend URL, with the body where the method has one.
	 */
	protected abstract HttpRequestBase createRequest(String url, String jsonBody);

	@Override
	protected Intent doInBackground(String... body) {
		final HttpRequestBase request = createRequest(backend.getUrl(localUrl), body[0]);
		SyncService.addFrameworkVersionHeader(request);
		backend.preprocess(context, request);
		return BackendHelper.performRequest(new DefaultHttpClient(), requestProcessor,
				broadcastIntentFilter, request, returnType);
	}

	@Override
	protected void onPostExecute(Intent result) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(result);
	}

	/**
	 * Reports a cancelled (timed out) request with the timeout status code.
	 */
	void onPostCancel() {
		final Intent intent = new Intent(broadcastIntentFilter);
		intent.putExtra("se.lanteno.dynapp-status_code", BackendTimeoutHandler.TIMEOUT_STATUS_CODE);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
