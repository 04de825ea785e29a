/*
 * Runs one backend request, described by a JSON configuration, as an AsyncTask and turns the reply
 * into an app action or into event-bus events. onPreExecute first checks CacheStore under a file
 * name derived from the path and body. A fresh cached copy is rendered and the network call is
 * skipped; a stale-while-revalidate copy is rendered while the request still runs; otherwise a
 * progress dialog or an active status is shown. doInBackground sends the request through the
 * backend and the app's RequestProcessor, reads the body, and caches it when Cache-Control or the
 * configuration allows. onPostExecute then either runs the response action matching the status
 * code or publishes response, error and status events, falling back to a cached page on failure
 * when stale-if-error permits.
 */
package se.lanteno.dynapp.backend;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.RequestProcessor;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.dialog.ProgressDialogFragment;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.sync.SyncService;
import se.lanteno.dynapp.util.AppUtil;
import se.lanteno.dynapp.util.UIUtil;
import se.lanteno.dynapp.view.backend.Backend;
import se.lanteno.dynapp.view.backend.BackendAuthDialog;
import se.lanteno.dynapp.view.backend.BackendAuthHandler;

/**
 * The result is the response body string: empty when a fresh cache was used, and null when there
 * was no entity or the request threw.
 */
public class SendActionTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = SendActionTask.class.getSimpleName();

    /**
     * Keys read from each responseaction entry by getResponseAction to match status codes and pick
     * a fallback.
     */
    public final static String MIN_STATUS_CODE = "minstatuscode";
    public final static String MAX_STATUS_CODE = "maxstatuscode";
    public final static String DEFAULT = "default";
    private final static String PATH = "path";

    private final static String WAIT_MESSAGE = "waitmessage";

    public final static String STATUS_CODE = "statuscode";
    public final static String REMOVE_CURRENT_VIEW = "removecurrentview";

    private final static String RESPONSE_ACTION = "responseaction";

    private final static String DIALOG = "dialog";
    public final static String AUTHDIALOG = "authdialog";

    public final static String METHOD_GET = "get";

    /**
     * Topics are this prefix plus the request id plus /status, /error or /response.
     */
    private final static String BASE_TOPIC = "event:backend/";
    private final static String STATUS_ACTIVE = "active";
    private final static String STATUS_FINISHED = "finished";
    private final static String STATUS_ERROR = "error";
    private final static String STATUS_CACHE = "cache";

    /**
     * Taken from the configuration's requestid, defaulting to "0", and embedded in every topic,
     * e.g. event:backend/0/status.
     */
    private final String requestId;

    protected final FragmentActivity fragmentActivity;
    /**
     * Set only when the request throws an IOException; onPostExecute uses it to choose between the
     * error and response events.
     */
    private IOException error;
    private final Backend backend;
    private final JSONObject configuration;
    private final DefaultHttpClient client;
    private final String body;
    /**
     * Stays 0 when no response arrives, which getResponseAction treats as possible loss of
     * connectivity; onPostCancel overwrites it with the timeout code.
     */
    private int statusCode = 0;
    private final ViewAffinity originAffinity;
    /**
     * Identifies this task in CacheUpdateBroadcast, so an action shown from cache can receive the
     * freshly saved copy and the registration can be removed when the task ends.
     */
    protected final UUID cacheUUID = UUID.randomUUID();
    /**
     * True when a fresh cached copy was shown, which makes doInBackground skip the network.
     */
    protected boolean usedCacheVerison = false;
    /**
     * True when a stale copy was shown while the request still runs to refresh the cache.
     */
    protected boolean usedStaleWhileRevalidateVersion = false;

    /**
     * Cache key built from the configured path plus the body, so the same path with different
     * bodies gets separate entries.
     */
    protected String filename;

    public SendActionTask(FragmentActivity fragmentActivity, Backend backend, JSONObject configuration, String body,
            ViewAffinity affinity) {

        client = new DefaultHttpClient();
        this.backend = backend;
        originAffinity = affinity;
        this.fragmentActivity = fragmentActivity;
        this.configuration = configuration;
        this.body = body;
        requestId = configuration.optString("requestid", "0");

        String pathFile = getConfiguration().optString(PATH);
        if (body != null) {
            pathFile += body;
        }
        // E.g. path "/items" with body "{}" hashes the string "/items{}"; a negative hash gives a
        // name with a leading minus sign.
        this.filename = String.valueOf(pathFile.hashCode()) + ".cachefile";

    }

    @Override
    protected void onPreExecute() {
        // Only one of the three branches runs; if showCachePage can't render the cached body it
        // returns false, the flags stay unset and the request is handled as a normal load.
        if (CacheStore.getInstance().useCachedVersion(fragmentActivity, this.filename)) {
            if (showCachePage(false)) {
                usedCacheVerison = true;
                if (!hasResponseActions()) {
                    publishStatus(((EventBusProvider) fragmentActivity).getEventBus(), STATUS_CACHE);
                }
            }
        } else if (CacheStore.getInstance().useStaleWhileRevalidate(fragmentActivity, this.filename)) {
            // listenForUpdates is true here, so the shown action is registered for the refreshed
            // copy that saveCache broadcasts after the network reply.
            if (showCachePage(true)) {
                usedStaleWhileRevalidateVersion = true;
                if (!hasResponseActions()) {
                    publishStatus(((EventBusProvider) fragmentActivity).getEventBus(), STATUS_CACHE);
                }
            }
        } else {
            // Configurations with response actions get a progress dialog; event-driven ones
            // announce the request as active instead.
            if (hasResponseActions()) {

                showDialog();
            } else if (fragmentActivity instanceof EventBusProvider) {
                publishStatus(((EventBusProvider) fragmentActivity).getEventBus(), STATUS_ACTIVE);
            }
        }

    }

    private void publishStatus(EventBus eventBus, String status) {
        eventBus.publish(new Event(Scope.SCENE, BASE_TOPIC + requestId + "/status", status, true));
    }

    @Override
    protected String doInBackground(Void... parameters) {
        // Don't make a load if it's from cache
        if (usedCacheVerison)
            return "";

        String url = backend.getUrl(configuration);


        // The request is built from the configuration, then gets the framework version header and
        // the backend's own preprocessing, in that order, before it is sent.
        HttpRequestBase message = createRequest(url, body);
        SyncService.addFrameworkVersionHeader(message);
        backend.preprocess(fragmentActivity, message);

        if (AppUtil.isDebuggable(fragmentActivity)) {
            Log.d(TAG, message.getMethod() + " " + message.getURI().toString());

            if (body != null) {
                Log.d(TAG, "Body: \n" + body);
            }
        }

        HttpResponse response;
        String result = "";
        InputStream in = null;

        try {
            RequestProcessor processor = AppConfig.readAppConfig(fragmentActivity).getProcessor();
            response = processor.processRequest(client, message);

            // Recorded before the body is read, so onPostExecute has the code even if reading
            // fails later.
            statusCode = response.getStatusLine().getStatusCode();
            if (AppUtil.isDebuggable(fragmentActivity)) {
                Log.d(TAG, "Response (" + statusCode + ")");
            }
            HttpEntity entity = response.getEntity();
            // A response without an entity yields null, which getResponseContent turns into no
            // content.
            if (entity == null) {
                return null;
            }

            String encoding;
            try {
                // The charset comes from the entity's content type; a missing or unparseable one
                // falls back to UTF-8.
                encoding = EntityUtils.getContentCharSet(entity);
            } catch (ParseException e) {
                encoding = null;
            }
            if (encoding == null) {
                encoding = "UTF-8";
            }

            in = entity.getContent();
            try {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as one token; an empty stream throws NoSuchElementException, mapped to an
                // empty string.
                result = new Scanner(in, encoding).useDelimiter("\\A").next();
            } catch (NoSuchElementException e) {
                result = "";
            }

            if (AppUtil.isDebuggable(fragmentActivity)) {
                Log.d(TAG, "Body:\n" + result);
            }

            // Caching happens on the background thread, so saveCache's broadcast runs before
            // onPostExecute.
            checkForCaching(response.getAllHeaders(), result);

        } catch (IOException e) {
            // The exception is kept for onPostExecute; statusCode can still be 0 here if no
            // response was received.
            error = e;
            Log.e(TAG, "Could not complete request", e);
            return null;
        } finally {
            IO.closeQuietly(in);
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        // Normal handling runs only when no cached copy was shown up front; otherwise the task
        // just removes its cache-update registration.
        if (!usedCacheVerison && !usedStaleWhileRevalidateVersion) {
        if (hasResponseActions()) {
            hideDialog();

            // Short-circuit order matters: a 2xx reply, or a cache entry that doesn't allow
            // stale-if-error, goes straight to the response action. Only a failed reply with
            // stale-if-error allowed calls showCachePage, and if that renders the cached copy the
            // live reply is dropped. E.g. a 503 with a valid stale-if-error entry shows the cache;
            // a 503 without one runs the 503 action.
            if (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES || !CacheStore.getInstance().useStaleIfError(fragmentActivity, this.filename) || !showCachePage(false)) {
                // A 401 takes precedence over any configured response action.
                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    presentAuthDialog();
                } else {
                    try {
                        JSONObject action = getResponseAction(getStatusCode());

                        if (action == null) {
                            Log.e(TAG, "No default action");
                        } else {
                            handleAction(action, result);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not resolve an action from configuration", e);
                    }
                }
            }

        } else if (fragmentActivity instanceof EventBusProvider) {

            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                presentAuthDialog();
            } else {

                // Same stale-if-error fallback as above; when the cached page is shown instead,
                // only a cache status is published.
                if (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES || !CacheStore.getInstance().useStaleIfError(fragmentActivity, this.filename) || !showCachePage(false)) {
                    // A transport failure publishes the exception's message on the /error topic
                    // instead of a response.
                    if (error != null) {
                        ((EventBusProvider) fragmentActivity).getEventBus().publish(new Event(Scope.SCENE, BASE_TOPIC + requestId + "/error", error.getLocalizedMessage(), true));
                    } else {
                        // The value holds statuscode and, for a non-empty body, body as a JSON
                        // object when it parses as one, else as the raw string, e.g.
                        // {"statuscode":200,"body":{"id":1}}.
                        JSONObject eventValue = new JSONObject();
                        try {
                            eventValue.put(STATUS_CODE, statusCode);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    eventValue.put("body", new JSONObject(result));
                                } catch (JSONException e) {
                                    eventValue.put("body", result);
                                }
                            }

                            ((EventBusProvider) fragmentActivity)
                                    .getEventBus()
                                    .publish(
                                            new Event(Scope.SCENE, BASE_TOPIC + requestId + "/response", eventValue.toString(), true));
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not create response event", e);
                        }
                    }

                    // The status is published after the response or error event, so listeners get
                    // the data before finished or error.
                    publishStatus(((EventBusProvider) fragmentActivity).getEventBus(), error == null ? STATUS_FINISHED : STATUS_ERROR);
                } else {
                    publishStatus(((EventBusProvider) fragmentActivity).getEventBus(), STATUS_CACHE);
                }

            }
        }
        } else {
            CacheUpdateBroadcast.remove(fragmentActivity, cacheUUID);
        }
    }

    /**
     * Shows the backend's auth dialog under the authdialog tag when the backend handles
     * authentication itself; otherwise only a short Unauthorized toast appears.
     */
    private void presentAuthDialog() {
        if (getBackend().getHandlesAuth()) {
            BackendAuthDialog dialog = BackendAuthDialog.newInstance(
                    BackendAuthHandler.getInstance(getFragmentActivity()), getBackend().getRealm());
            dialog.show(getFragmentActivity().getSupportFragmentManager(), AUTHDIALOG);
        } else {
            displayAuthorizationError();
        }
    }

    /**
     * Scans responseaction in order and returns the first entry whose range
     * minstatuscode..maxstatuscode contains the code. min defaults to 0 and max to min, so
     * {"minstatuscode":404} matches only 404, and an entry with neither matches only 0. Among
     * non-matching entries flagged default, the last one wins. Throws JSONException when
     * responseaction is missing or not an array.
     */
    protected JSONObject getResponseAction(int statusCode) throws JSONException {
        JSONObject defaultAction = null;

        final JSONArray responseActions = configuration.getJSONArray(RESPONSE_ACTION);

        JSONObject action;
        for (int i = 0, n = responseActions.length(); i < n; ++i) {
            action = responseActions.getJSONObject(i);

            int minStatusCode = action.optInt(MIN_STATUS_CODE, 0);
            int maxStatusCode = action.optInt(MAX_STATUS_CODE, minStatusCode);

            if (statusCode >= minStatusCode && statusCode <= maxStatusCode) {
                return action;
            } else if (action.optBoolean(DEFAULT, false)) {
                defaultAction = action;
            }

        }

        // Status 0 without connectivity gets a built show-dialog action with the internet error
        // text instead of the default; the default may itself be null.
        if (statusCode == 0 && !AppUtil.isConnectedToInternet(fragmentActivity)) {
            action = new JSONObject().put("action", "show-dialog").put("parameter",
                    fragmentActivity.getResources().getString(R.string.internet_error));

        } else {
            action = defaultAction;
            Log.d(TAG, "No matching action for " + statusCode + ", using default");
        }

        return action;
    }

    protected void handleAction(JSONObject action, String result) {
        handleAction(action, result, false);
    }

    /**
     * Builds an Action from the configured action and the parsed reply and runs it; any failure is
     * logged, not thrown.
     */
    protected void handleAction(JSONObject action, String result, boolean listenForUpdates) {
        // Read before the try, so the finally block can act on it even when building or handling
        // the action fails.
        final boolean removeCurrent = action.optBoolean(REMOVE_CURRENT_VIEW, false);
        try {
            Content content = getResponseContent(result);

            final Action.Builder builder = new Action.Builder().fromJson(fragmentActivity, action, content);

            // Result is not JSON, pass it on as the raw selection
            if (content == null) {
                builder.setSelection(result);
            }

            Action requestAction = builder.build(fragmentActivity);
            if (listenForUpdates) {
                // Registers the action under cacheUUID so a later cache broadcast can update what
                // it shows.
                requestAction.setupCacheUpdates(cacheUUID);
            }
            if (requestAction.canHandle(fragmentActivity)) {
                requestAction.handle(fragmentActivity);
            } else {
                throw new Exception("Unsupported action: " + requestAction);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to perform action", e);
        } finally {
            // removecurrentview closes the origin view whether or not the action succeeded. On a
            // tablet detail pane it pops the back stack, or resets the default detail view when
            // the stack is empty; elsewhere the whole activity finishes.
            if (removeCurrent) {
                if (UIUtil.isTablet(fragmentActivity) && originAffinity == ViewAffinity.DETAIL) {
                    FragmentManager supportFragmentManager = fragmentActivity.getSupportFragmentManager();
                    int backStackEntryCount = supportFragmentManager.getBackStackEntryCount();

                    if (backStackEntryCount > 0) {
                        supportFragmentManager.popBackStack();
                    } else {
                        if (fragmentActivity instanceof DynappActivity) {
                            ((DynappActivity) fragmentActivity).resetDefaultDetailView();
                        }
                    }
                } else {
                    fragmentActivity.finish();
                }
            }
        }
    }

    /**
     * Parses the body as JSONContent, or wraps a JSON array as an object under items, e.g. "[1,2]"
     * becomes {"items":[1,2]}. Returns null for null or non-JSON text, so callers fall back to a
     * raw selection.
     */
    protected JSONContent getResponseContent(String result) {
        JSONContent content = null;

        if (result != null) {
            // Check if the result is a JSON array, if it is then fit in an object
            try {
                content = new JSONContent(result);
            } catch (JSONException e) {
                try {
                    JSONArray array = new JSONArray(result);
                    JSONObject object = new JSONObject();
                    object.put("items", array);
                    content = new JSONContent(object);
                } catch (JSONException ex) {
                    // Could not parse anyway, leave as it is
                }
            }
        }

        return content;
    }

    protected HttpRequestBase createRequest(String url, final String payload) {
        return RequestCreator.createRequest(configuration, url, payload);
    }

    protected void showDialog() {
        String msg = ValueResolver.getValue(fragmentActivity, configuration.optString(WAIT_MESSAGE), null);
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(msg);
        progressDialog.show(fragmentActivity.getSupportFragmentManager(), DIALOG);
    }

    protected void hideDialog() {
        // Looks up the dialog by the same tag showDialog used; nothing happens if no dialog is
        // present.
        Fragment interfering = fragmentActivity.getSupportFragmentManager().findFragmentByTag(DIALOG);
        if (interfering != null && interfering instanceof DialogFragment) {
            ((DialogFragment) interfering).getDialog().dismiss();
        }
    }

    protected void displayAuthorizationError() {
        Toast.makeText(fragmentActivity, "Unauthorized", Toast.LENGTH_SHORT).show();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public FragmentActivity getFragmentActivity() {
        return fragmentActivity;
    }

    public JSONObject getConfiguration() {
        return configuration;
    }

    protected Backend getBackend() {
        return backend;
    }

    /**
     * A responseaction array selects action-driven handling; without it, results go out as events.
     */
    private boolean hasResponseActions() {
        return configuration.optJSONArray(RESPONSE_ACTION) != null;
    }

    /**
     * Treats a cancelled request as a reply with the timeout status and an empty JSON object body,
     * and runs the usual post-execute path so the matching response action or event fires.
     */
    public void onPostCancel() {
        statusCode = BackendTimeoutHandler.TIMEOUT_STATUS_CODE;
        onPostExecute("{}");
    }

    /**
     * Collects durations from Cache-Control directives, converting seconds to milliseconds, e.g.
     * "max-age=60, stale-if-error=300" gives 60000 and 300000; later headers overwrite earlier
     * values.
     */
    private void checkForCaching(Header[] headers, String result) {
        int maxAge = 0;
        int staleIfError = 0;
        int staleWhileRevalidate = 0;
        for (Header header : headers) {
            if ("cache-control".equalsIgnoreCase(header.getName())) {

                String[] hs = header.getValue().split(",");
                for (String h : hs) {
                    if (h != null) {
                        String x = h.toLowerCase().trim();
                        if (x.startsWith("max-age=")) {
                            maxAge = Integer.parseInt(x.substring("max-age=".length())) * 1000;
                        } else if (x.startsWith("stale-if-error=")) {
                            staleIfError = Integer.parseInt(x.substring("stale-if-error=".length())) * 1000;
                        } else if (x.startsWith("stale-while-revalidate=")) {
                            staleWhileRevalidate = Integer.parseInt(x.substring("stale-while-revalidate=".length())) * 1000;
                        }
                    }
                }
            }
        }

        // Keys in the configuration's cache object override the header values one by one, e.g.
        // {"max-age":10} sets 10000 while header-derived stale values stay.
        if (getConfiguration().has("cache")) {
            JSONObject config = getConfiguration().optJSONObject("cache");
            if (config != null) {
                if (config.has("max-age")) {
                    maxAge = config.optInt("max-age") * 1000;
                }
                if (config.has("stale-if-error")) {
                    staleIfError = config.optInt("stale-if-error") * 1000;
                }
                if (config.has("stale-while-revalidate")) {
                    staleWhileRevalidate = config.optInt("stale-while-revalidate") * 1000;
                }
            }
        }

        // Nothing is stored unless at least one duration is positive.
        if (maxAge > 0 || staleIfError > 0 || staleWhileRevalidate > 0) {
            saveCache(result, maxAge, staleIfError, staleWhileRevalidate);
        }
    }

    /**
     * Stores the body bytes under this task's file name, then broadcasts the action rebuilt from
     * the stored copy to the listener registered under cacheUUID.
     */
    protected void saveCache(String result, int maxAge, int staleIfError, int staleWhileRevalidate) {
        if (!"".equals(filename)) {
            CacheStore.getInstance().save(fragmentActivity, filename, new ByteArrayInputStream(result.getBytes()), maxAge, staleIfError, staleWhileRevalidate);
            CacheUpdateBroadcast.broadcast(fragmentActivity, cacheUUID, getCacheAction());
        }

    }

    /**
     * Rebuilds, without running it, the action the 200 response action would produce from the
     * cached body. Returns null when there is no cached file or no action for 200, or when reading
     * or the JSON lookup fails.
     */
    protected Action getCacheAction() {
        Action action = null;
        try {
            InputStream cacheFile = CacheStore.getInstance().open(fragmentActivity, this.filename);
            JSONObject action200 = getResponseAction(HttpStatus.SC_OK);
            if (cacheFile != null && action200 != null) {
                byte[] bytes = IO.toByteArray(cacheFile);
                String content = new String(bytes);
                Content json = getResponseContent(content);
                final Action.Builder builder = new Action.Builder().fromJson(fragmentActivity, action200, json);

                if (json == null) {
                    builder.setSelection(content);
                }

                action = builder.build(fragmentActivity);
            }
        } catch (IOException | JSONException e) {

        }

        return action;
    }

    /**
     * Renders the cached body through the 200 response action. Returns true once handleAction was
     * called, even if the action itself failed, since handleAction only logs. Returns false when
     * there is no cached file, no action for 200, no responseaction array, or a read error.
     */
    protected boolean showCachePage(boolean listenForUpdates) {
        boolean returnValue = false;

        InputStream cacheFile = CacheStore.getInstance().open(fragmentActivity, this.filename);
        try {
            JSONObject action200 = getResponseAction(HttpStatus.SC_OK);
            if (cacheFile != null && action200 != null) {
                try {
                    byte[] bytes = IO.toByteArray(cacheFile);
                    String content = new String(bytes);
                    handleAction(action200, content, listenForUpdates);

                    returnValue = true;
                } catch (IOException e) {
                }
            }
        } catch (JSONException e) {

        }
        return returnValue;
    }

}
