package se.lanteno.dynapp.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.integralblue.httpresponsecache.compat.libcore.io.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.backend.BackendHelper;
import se.lanteno.dynapp.backend.BackendRequestHandler;
import se.lanteno.dynapp.backend.RawBackendRequestHandler;
import se.lanteno.dynapp.mediaplayer.MediaPlayerController;
import se.lanteno.dynapp.view.backend.ReturnType;

/**
 * JavaScriptBridge.
 */
public class JavaScriptBridge {

	private static final String TAG = JavaScriptBridge.class.getSimpleName();

	/**
	 * Only dotted JavaScript identifiers such as "app.onData" pass, so a callback name cannot
	 * carry parentheses, quotes or statements into the "javascript:" URL built from it.
	 */
	private static final Pattern CALLBACK_NAME = Pattern
			.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	/**
	 * @see {@link MediaPlayerController}
	 */
	public static final String STATUS_DOMAIN_MEDIA_PLAYER = "mediaplayer";

	private final WebView webView;
	private final Context context;
	private MediaPlayerController mediaPlayer = null;

	/**
	 * Constructor.
	 * @param webView
	 */
	public JavaScriptBridge(WebView webView) {
		this.webView = webView;
		context = webView.getContext();
	}

	/**
	 * Loads a data-item as a {@link String} that can be acquired with
	 * {@link DataProvider}.
	 *
	 * @param dataItem
	 * @return The data
	 */
	@JavascriptInterface
	public String getDataItemAsString(String dataItem) {
		DataProvider loader = new DataProvider(context);
		if (loader.available(dataItem)) {
			try {
				return loader.getString(dataItem);
			} catch (IOException e) {
				Log.e(TAG, "Could not load " + dataItem, e);
			}
		}
		return null;
	}

	/**
	 * Execute a HTTP post of a data-object, the result is sent to the given
	 * callback.
	 *
	 * @param path
	 * @param dataObject
	 * @param callback
	 * @param errorCallback
	 * @param base64      whether or not the return type is base64 or not
	 */
	@JavascriptInterface
	public void postDataObject(String path, String dataObject,
			String callback, final String errorCallback, boolean base64) {
		try {
			// A body that is not a JSON object, null included, ends here and no request handler is
			// registered.
			if (dataObject == null) {
				throw new JSONException("Body is null");
			}
			JSONObject body = new JSONObject(dataObject);
			String tag;
			if (base64) {
				tag = createBase64RequestHandler(callback, errorCallback)
						.getTag();
			} else {
				tag = createRequestHandler(callback, errorCallback).getTag();
			}
			// The tag links the posted request to the handler registered just above, so the
			// handler must exist before the request is sent.
			BackendHelper.post(context, path, body, tag, "dataobjects",
					base64 ? ReturnType.RAW : ReturnType.STRING);
		} catch (JSONException e) {
			// When errorCallback is null or not a plain identifier, the parse failure is only
			// logged and the page gets no answer.
			if (isCallbackName(errorCallback)) {
				// The message goes through JSONObject.quote so quotes or newlines in the exception
				// text stay inside one string literal.
				String message ="javascript:"+ errorCallback + "(" + JSONObject.quote(e.getMessage()) + ");";
				webView.loadUrl(message);
			}
			Log.e(TAG, "Could not load body", e);
		}
	}

	/**
	 * @see {@link #getDataObject(String, String, String, boolean)}
	 * @param path
	 * @param callback
	 * @param errorCallback
	 */
	@JavascriptInterface
	public void getDataObject(String path, String callback, String errorCallback) {
		getDataObject(path, callback, errorCallback, false);
	}

	/**
	 * Execute a HTTP get of a data-object, the result is sent to the given
	 * callback.
	 *
	 * @param path
	 * @param callback
	 * @param errorCallback
	 * @param base64        whether or not the return type should be base64 or not
	 */
	@JavascriptInterface
	public void getDataObject(String path, String callback,
			String errorCallback, boolean base64) {
		String tag;
		if (base64) {
			tag = createBase64RequestHandler(callback, errorCallback).getTag();
		} else {
			tag = createRequestHandler(callback, errorCallback).getTag();
		}
		BackendHelper.get(context, path, tag, "dataobjects",
				base64 ? ReturnType.RAW : ReturnType.STRING);
	}

	/**
	 * Creates and registers a {@link BackendRequestHandler} that handles
	 * callbacks etc.
	 *
	 * @param callback
	 * @param errorCallback
	 * @return The request handler
	 */
	private BackendRequestHandler createRequestHandler(final String callback,
			final String errorCallback) {
		BackendRequestHandler handler = new BackendRequestHandler() {

			@Override
			public void onResult(int status, String responseBody) {
				String message = "javascript:" + callback + "("
						+ toScriptValue(responseBody) + ");";
				// The handler unregisters even when the callback name is rejected, so every
				// request gets exactly one handler use.
				if (webView != null && isCallbackName(callback)) {
					webView.loadUrl(message);
				}
				unregister(context);
			}

			@Override
			public void onFailure(String errorMessage) {
				Log.e(TAG, "Failed to perform request: " + errorMessage);
				if (isCallbackName(errorCallback)) {
					String message = "javascript:" + errorCallback + "("
							+ JSONObject.quote(errorMessage) + ");";
					if (webView != null) {
						webView.loadUrl(message);
					}
				}
				unregister(context);
			}
		};
		handler.register(context);
		return handler;
	}

	/**
	 * Creates and registers a {@link RawBackendRequestHandler} that handles
	 * callbacks etc where the result is base64 encoded.
	 *
	 * @param callback
	 * @param errorCallback
	 * @return The request handler
	 */
	private RawBackendRequestHandler createBase64RequestHandler(
			final String callback, final String errorCallback) {
		RawBackendRequestHandler handler = new RawBackendRequestHandler() {

			@Override
			public void onResult(int status, byte[] responseBody) {
				String body = Base64.encode(responseBody);
				// The body is inserted without quoting because base64 text holds only letters,
				// digits, '+', '/' and '='.
				String message = "javascript:" + callback + "(\"" + body
						+ "\");";
				if (isCallbackName(callback)) {
					webView.loadUrl(message);
				}
				unregister(context);
			}

			@Override
			public void onFailure(String errorMessage) {
				Log.e(TAG, "Failed to perform request: " + errorMessage);
				if (isCallbackName(errorCallback)) {
					String message = "javascript:" + errorCallback + "("
							+ JSONObject.quote(errorMessage) + ");";
					webView.loadUrl(message);
				}
				unregister(context);
			}
		};
		handler.register(context);
		return handler;
	}

	private static boolean isCallbackName(String name) {
		return name != null && CALLBACK_NAME.matcher(name).matches();
	}

	/**
	 * Turns a response body into a script expression. Valid JSON is passed through as written, and
	 * a bare JSON string is re-quoted. Other text is quoted whole, so "ok" becomes "\"ok\"" and
	 * never runs as code.
	 */
	private static String toScriptValue(String responseBody) {
		if (responseBody == null) {
			return "null";
		}
		try {
			Object value = new JSONTokener(responseBody).nextValue();
			if (value instanceof String) {
				return JSONObject.quote((String) value);
			}
			// A JSON null from the tokenizer prints as "null", and objects and arrays print as
			// their JSON text.
			return String.valueOf(value);
		} catch (JSONException e) {
			return JSONObject.quote(responseBody);
		}
	}

	/**
	 * Loads a data-item that can be acquired with {@link DataProvider} and
	 * encodes the result in base64.
	 *
	 * @param dataItem
	 * @return The data
	 */
	@JavascriptInterface
	public String getDataItemAsBase64(String dataItem) {
		byte[] data = getBytes(dataItem);
		if (data == null) {
			return null;
		}
		return Base64.encode(data);
	}

	/**
	 * Reads the raw bytes of a data-item that can be acquired with
	 * {@link DataProvider}.
	 *
	 * @return The data, or null if it could not be read
	 */
	private byte[] getBytes(String dataItem) {
		DataProvider loader = new DataProvider(context);
		// The stream starts as null so closeQuietly in finally can run even when getInputStream
		// throws.
		InputStream input = null;
		try {
			input = loader.getInputStream(dataItem);
			return IO.toByteArray(input);
		} catch (IOException e) {
			Log.e(TAG, "Could not read " + dataItem, e);
		} finally {
			IO.closeQuietly(input);
		}
		// Reached only after an IOException. Callers treat null as "could not be read".
		return null;
	}

	/**
	 * Used by the webview to determine if the webview should allow dynapp to
	 * handle a url
	 *
	 * @param action
	 * @return true if the action can be handled
	 */
	@JavascriptInterface
	public boolean canHandleAction(String action) {
		return ActionHandlerFactory.getInstance(context).canHandle(context,
				action);
	}

	/**
	 * Used to ask dynapp to launch a handler that will handle the
	 * dynapp-protocol
	 *
	 * @param action
	 *            The url of the protocol
	 * @param parameter
	 * @param content
	 * @param title
	 * @return true if anyone handled the protocol, false otherwise
	 */
	@JavascriptInterface
	public boolean handleAction(String action, String parameter,
			String content, String title) {
		return new Action.Builder().setAction(action).setParameter(parameter)
				.setContent(content).setTitle(title).buildAndHandle(context);
	}

	/**
	 * Used to ask dynapp to launch a handler with a configuration and an
	 * affinity
	 *
	 * @param action
	 * @param parameter
	 * @param content
	 * @param title
	 * @param configuration
	 * @param affinity
	 * @return true if anyone handled the protocol, false otherwise
	 */
	@JavascriptInterface
	public boolean handleAction(String action, String parameter,
			String content, String title, String configuration, String affinity) {
		return new Action.Builder().setAction(action).setParameter(parameter)
				.setConfiguration(configuration).setContent(content)
				.setTitle(title).setAffinity(affinity).buildAndHandle(context);
	}

	/**
	 * Used to get the status of an action, for example how much time played for
	 * the mediaplayer
	 *
	 * @param domain
	 *            The controller domain as a string
	 */
	@JavascriptInterface
	public String getStatus(String domain) {
		// Only the media player domain is known. Any other domain, null included, returns null.
		if (STATUS_DOMAIN_MEDIA_PLAYER.equals(domain)) {
			if (mediaPlayer == null) {
				// The controller is created on first use and reused after that, so destroy has
				// something to release only if getStatus ran for this domain.
				mediaPlayer = new MediaPlayerController(context);
			}
			return mediaPlayer.getStatus().toString();
		}
		return null;
	}

	/**
	 * Releases the media player controller, if one was created.
	 */
	public void destroy() {
		if (mediaPlayer != null) {
			mediaPlayer.destroy();
		}
	}

}
