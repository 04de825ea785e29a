package se.lanteno.dynapp.backend;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.RequestProcessor;
import se.lanteno.dynapp.view.backend.ReturnType;

/**
 * Helper to perform backend operations without having to wire up any
 * {@link BroadcastReceiver} and/or start a {@link BackendService}. To get a
 * notification of the result of the backend call, register a
 * {@link BroadcastReceiver}.
 * <p>
 * Depending on the return type of the backend call define whether the return
 * type – that is placed in the extras of the {@link Intent} broadcasted to a
 * registered {@code BroadcastReceiver} – should be clear text or binary data.
 * </p>
 */
public class BackendHelper {
	private static final String TAG = BackendHelper.class.getSimpleName();

	public static final String DEFAULT_BACKEND = "default";

	/**
	 * Perform a backend GET operation.
	 * <p>
	 * <strong>Note:</strong> Due to {@link URLEncoder} replacing spaces with
	 * "+", and some web servers (Apache) handle "+" by not replacing them, you
	 * should substitute spaces (" ") in your url with "%20" to ensure
	 * correctness.
	 * </p>
	 * 
	 * @param context
	 *            the {@link Context} used to start the {@link Service}
	 * @param path
	 *            the location used to GET data
	 * @param tag
	 *            the tag where the response will end up, use this with a
	 *            registered {@link BroadcastReceiver} to know which activity
	 *            fired the operation.
	 * @param returnType
	 *            return type of response. Any int response will be delivered
	 *            according to this. See extras in Intent broadcasted to a
	 *            registered {@code BroadcastReceiver}.
	 */
	public static void get(final Context context, final String path,
			final String tag, final String backend, final ReturnType returnType) {
		startService(context, "se.lanteno.dynapp-get", path, null, tag, backend,
				returnType);
	}

	/**
	 * Reloads configuration and updates configuration used in application. Note
	 * that this operation is relatively heavy and should be performed
	 * accordingly.
	 */
	public static void reloadConfiguration(final Context context) {
		final Intent service = new Intent(context, BackendService.class);
		service.setAction("se.lanteno.dynapp-reload-configuration");
		context.startService(service);
	}

	/**
	 * Perform a backend GET operation.
	 * <p>
	 * <strong>Note:</strong> Due to {@link URLEncoder} replacing spaces with
	 * "+", and some web servers (Apache) handle "+" by not replacing them, you
	 * should substitute spaces (" ") in your url with "%20" to ensure
	 * correctness.
	 * </p>
	 * 
	 * @param context
	 *            the {@link Context} used to start the {@link Service}
	 * @param path
	 *            the location used to GET data
	 * @param parameters
	 *            {@link JSONObject} of parameters to add to the path. This
	 *            object will be appended as URL parameters to the
	 *            <code>path</code>.
	 * @param tag
	 *            the tag where the response will end up, use this with a
	 *            registered {@link BroadcastReceiver} to know which activity
	 *            fired the operation.
	 * @param returnType
	 *            return type of response. Any int response will be delivered
	 *            according to this. See extras in Intent broadcasted to a
	 *            registered {@code BroadcastReceiver}.
	 */
	public static void get(final Context context, final String path,
			final JSONObject parameters, final String tag, final String backend,
			final ReturnType returnType) {

		// Parameters start with "&" when the path already has a query string, otherwise with "?".
		startService(context, "se.lanteno.dynapp-get", parameters != null ? path
				+ convertToParams(parameters, path.contains("?")) : path, null,
				tag, backend, returnType);
	}

	/**
	 * Perform a backend POST operation to the <code>path</code>.
	 * <p>
	 * <strong>Note:</strong> Due to {@link URLEncoder} replacing spaces with
	 * "+", and some web servers (Apache) handle "+" by not replacing them, you
	 * should substitute spaces (" ") in your url with "%20" to ensure
	 * correctness.
	 * </p>
	 * 
	 * @param context
	 *            the {@link Context} used to start the {@link Service}
	 * @param path
	 *            the location to POST data to
	 * @param object
	 *            the data to POST to <code>path</code>
	 * @param tag
	 *            the tag where the response will end up, use this with a
	 *            registered {@link BroadcastReceiver} to know which activity
	 *            fired the operation.
	 * @param returnType
	 *            return type of response. Any int response will be delivered
	 *            according to this. See extras in Intent broadcasted to a
	 *            registered {@code BroadcastReceiver}
	 */
	public static void post(final Context context, final String path,
			final JSONObject object, final String tag, final String backend,
			final ReturnType returnType) {
		startService(context, "se.lanteno.dynapp-post", path, object, tag, backend,
				returnType);
	}

	private static void startService(final Context context,
			final String serviceAction, final String path,
			final JSONObject object, final String tag, final String backend,
			final ReturnType returnType) {
		final Intent service = new Intent(context, BackendService.class);
		service.setAction(serviceAction);
		service.putExtra("se.lanteno.dynapp-path", path);
		if (object != null) {
			service.putExtra("se.lanteno.dynapp-body", object.toString());
		}
		// Sets the same path extra a second time; the value is identical.
		service.putExtra("se.lanteno.dynapp-path", path);
		service.putExtra("se.lanteno.dynapp-tag", tag);
		service.putExtra("se.lanteno.dynapp-backend", backend);

		if (returnType != null) {
			// Without a return type, BackendService falls back to STRING.
			service.putExtra("returnType", returnType);
		}
		context.startService(service);
	}

	/**
	 * Append the values of the JSONObject to the url as URL encoded
	 * parameters. If the url already contains "?" the parameters are appended
	 * with "&amp;", e.g. url = http://host.example/test, input =
	 * {"foo":"bar", "foo2":"bar2"}, produces url =
	 * http://host.example/test?foo=bar&amp;foo2=bar2
	 */
	public static String appendParamsFromJSON(final String url,
			final JSONObject body) {
		return url + convertToParams(body, url.contains("?"));
	}

	private static String convertToParams(final JSONObject body,
			final boolean appendDuringFirstUse) {
		final StringBuilder builder = new StringBuilder();
		builder.append(appendDuringFirstUse ? "&" : "?");
		for (final Iterator<String> iterator = body.keys(); iterator.hasNext();) {
			final String key = iterator.next();
			try {
				builder.append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(URLEncoder.encode(body.optString(key), "UTF-8"));

				// The separator is added only when more keys follow, so no "&" is left at the end;
				// a key whose encoding fails is skipped.
				if (iterator.hasNext()) {
					builder.append("&");
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Failed to url encode " + key);
			}
		}

		return builder.toString();
	}

	public static HttpRequestBase createPostRequest(final String path,
			final String jsonString) {
		final HttpPost postRequest = new HttpPost(path);
		postRequest.setHeader("Content-Type", "application/json");
		try {
			// If encoding fails, the request is still returned, but without a body.
			postRequest.setEntity(new StringEntity(jsonString, "UTF-8"));
		} catch (UnsupportedCharsetException e) {
			Log.e(TAG, "Could not set body", e);
		}

		return postRequest;
	}

	public static HttpRequestBase createGetRequest(final String path) {
		final HttpRequestBase get = new HttpGet(path);
		return get;
	}

	public static Intent performRequest(final DefaultHttpClient client,
			final RequestProcessor processor, final String tag,
			final HttpUriRequest post, final ReturnType returnType) {
		Intent intent;
		try {
			intent = performRequestOrThrow(client, processor, tag, post,
					returnType);
		} catch (IOException e) {
			// I/O failures are delivered as an error intent on the same tag rather than thrown, so
			// the receiver can call onFailure.
			intent = new Intent(tag);
			intent.putExtra("se.lanteno.dynapp-error", e.getMessage());
			Log.e(TAG, "Failed to complete operation", e);
		}

		return intent;
	}

	private static Intent performRequestOrThrow(final DefaultHttpClient client,
			final RequestProcessor processor, final String tag,
			final HttpUriRequest post, final ReturnType returnType)
			throws IOException {
		Log.d(TAG, "Request " + post);
		Intent intent;
		InputStream instream = null;
		try {
			intent = new Intent(tag);
			final HttpResponse response = processor.processRequest(client, post);
			final int result = response.getStatusLine().getStatusCode();
			// The status code is always set before the body is read, so it reaches the receiver
			// even when the body is empty.
			intent.putExtra("se.lanteno.dynapp-status_code", result);

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				instream = entity.getContent();
				try {
					// A null returnType would throw here; BackendService always passes a non-null
					// value.
					switch (returnType) {
					case RAW:
						intent.putExtra("se.lanteno.dynapp-result",
								IO.toByteArray(instream));
						break;
					case STRING:
					default:
						intent.putExtra("se.lanteno.dynapp-result",
								new Scanner(instream).useDelimiter("\\A").next());
					}
				} catch (final NoSuchElementException e) {
					// Empty body, ignore
				}
			}
		} finally {
			// The stream is closed on both success and failure; it is null when there was no
			// entity.
			IO.closeQuietly(instream);
		}

		return intent;
	}

	/**
	 * If the backends aren't configured, add a default to use with the
	 * dynappdataobjects support.
	 * 
	 * @param context
	 *            the context to use when accessing application configuration
	 * @param backends
	 *            the {@link JSONObject} to which to add default backends if
	 *            needed
	 * @return the updated version of {@code backends}
	 */
	public static JSONObject addDefaultBackendsIfNeeded(final Context context,
			JSONObject backends) {
		try {
			// Create dynappdataobject backend configuration
			final JSONObject dynapp = new JSONObject();
			// Both the default and the "dataobjects" entries share this same object instance when
			// both are added.
			dynapp.put("type", "dynappdataobject");
			final AppConfig config = AppConfig.readAppConfig(context);
			dynapp.put("url", config.getEntityUrl(""));

			if (backends == null) {
				backends = new JSONObject();
			}

			if (!backends.has(DEFAULT_BACKEND)) {
				backends.put(DEFAULT_BACKEND, dynapp);
				Log.d(TAG, "Adding data objects as default backend");
			} else {
				final JSONObject defaultBackend = backends
						.optJSONObject(DEFAULT_BACKEND);
				// A default entry that is not a JSON object is left unchanged.
				if (defaultBackend != null && !defaultBackend.has("url")) {
					defaultBackend.put("url", config.getEntityUrl(""));
					backends.put(DEFAULT_BACKEND, defaultBackend);
				}
			}

			if (!backends.has("dataobjects")) {
				backends.put("dataobjects", dynapp);
				Log.d(TAG, "Adding default data objects backenddataobjects backend");
			}
		} catch (JSONException e) {
			// Configuration problems here are turned into unchecked exceptions, so callers cannot
			// recover from them.
			throw new RuntimeException("Could not create default backend", e);
		} catch (IOException e) {
			throw new RuntimeException(
					"Could not resolve default backend from config", e);
		}

		return backends;
	}

	/**
	 * Add url attribute to dynappdataobject backend if it's missing.
	 * 
	 * @param context
	 *            used to read configuration
	 * @param backends
	 *            the backends configuration
	 * @return return backends with any changes made
	 */
	public static JSONObject addDefaultURLIfMissing(final Context context,
			JSONObject backends) {

		if (backends != null) {
			final Iterator<String> keys = backends.keys();
			try {
				final AppConfig config = AppConfig.readAppConfig(context);

				while (keys.hasNext()) {
					final String next = keys.next();
					final JSONObject backend = backends.optJSONObject(next);
					if (backend != null) {
						try {
							if (!backend.has("url")
									&& "dynappdataobject".equals(backend
											.optString("type"))) {
								backend.put("url", config.getEntityUrl(""));
							}
							// Writes back the same key while iterating; the key set does not
							// change.
							backends.put(next, backend);
						} catch (final JSONException e) {
							Log.e(TAG, "Could not add backend", e);
						}
					}
				}
			} catch (final IOException e) {
				Log.e(TAG, "Failed to read configuration", e);
			}
		}

		return backends;
	}
}
