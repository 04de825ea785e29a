/*
 * Shows a list of JSON items fetched from a configured backend path, with an on-disk cache,
 * pull-to-refresh, search filtering and error or empty messages. updateContent uses the cache
 * rules in the configuration to decide whether to show cached data, fetch over the network, or do
 * both. contentUpdateHandler receives the response and passes the parsed items to showContent,
 * which builds a ListListAdapter through reloadContent. The items field is the shared state:
 * network and cache loads set it, onSaveInstanceState saves it, onCreate restores it, and onResume
 * reads it to skip a reload.
 */
package se.lanteno.dynapp.view.backend;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.backend.BackendActionRouter;
import se.lanteno.dynapp.backend.BackendHelper;
import se.lanteno.dynapp.backend.BackendRequestHandler;
import se.lanteno.dynapp.backend.CacheStore;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.JSONContentList;
import se.lanteno.dynapp.dialog.MessageDialogFragment;
import se.lanteno.dynapp.util.AppUtil;
import se.lanteno.dynapp.util.JSONUtil;
import se.lanteno.dynapp.view.DynappBaseFragment;
import se.lanteno.dynapp.view.FilterViewContainer;
import se.lanteno.dynapp.view.ListListAdapter;

public class BackendListFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = BackendListFragment.class.getSimpleName();

    /**
     * Bundle key under which the items array is saved as a JSON string across recreation.
     */
    private static final String LOADED_ITEMS = "loadedItems";
    private static final String AUTHDIALOG = "authdialog";
    /**
     * Configuration keys whose values, resolved through ValueResolver, replace the default error
     * text and the no-connection text.
     */
    private static final String ERROR_MESSAGE = "errormessage";
    private static final String CONNECTION_MESSAGE = "connectionmessage";

    protected TextView error;
    protected TextView empty;
    protected JSONArray items;
    /**
     * Cache lifetimes in milliseconds. updateCacheTimes refreshes them from the configuration
     * before each fetch, and cacheItem passes them to CacheStore; zero means the setting is
     * absent.
     */
    protected int maxAge;
    protected int staleIfError;
    protected int staleWhileRevalidate;
    protected SwipeRefreshLayout pullToRefreshLayout;

    private ListView list;
    /**
     * Set when a request is sent and cleared in onResult or onFailure; onResume uses it to show
     * the progress bar again instead of starting a second request.
     */
    private boolean updateInProgress;

    /**
     * Request handler for http requests regarding list update
     */
    private BackendRequestHandler contentUpdateHandler = new BackendRequestHandler() {

        @Override
        public void onResult(int statusCode, String result) {
            // The cache path is reread from the configuration on every response; without a "path"
            // there is no stale-cache fallback.
            String cachePath = null;
            if (getConfiguration() != null) {
                cachePath = getConfiguration().optString("path", null);
            }

            // The busy state is cleared before branching so that every branch below leaves the
            // progress bar and refresh spinner off.
            updateInProgress = false;
            hideProgressBar();
            pullToRefreshLayout.setRefreshing(false);

            // Any 2xx status is parsed. Otherwise a stale cached copy is preferred, and a 401 also
            // asks for credentials; any other status gets an empty list and the error text. For
            // example, a 503 with a usable stale copy shows the cache, while a 503 without one
            // shows an empty list and the message.
            if (statusCode >= 200 && statusCode < 300) {
                try {
                    // A null body becomes an empty object instead of being parsed.
                    JSONObject json = (result != null ? new JSONObject(result) : new JSONObject());
                    // TODO: Following instruction throws JSONException here in case content has other form than array
                    items = JSONUtil.getJSONArray(json, getItemContentKey());
                    showContent(items);
                    // The whole response object is cached, not only the array, so showCacheContent
                    // can extract the items with the same key later.
                    cacheItem(json);
                } catch (JSONException e1) {
                    // If content is not wrapped in object, try to list content
                    try {
                        // A body that is a top-level array is also accepted. It is wrapped under
                        // the item content key before caching, so the cached file has the same
                        // object shape as an object response.
                        items = new JSONArray(result);
                        showContent(new JSONArray(result));
                        // Add items to a new json object and cache it
                        JSONObject json = new JSONObject();
                        json.put(getItemContentKey(), items);
                        cacheItem(json);
                    } catch (JSONException e2) {
                        Log.e(TAG, "Could not read result as json array", e1);
                    }
                }
            } else if (cachePath != null && useStaleIfError(cachePath)) {
                showCacheContent(cachePath);
                if (statusCode == 401) {
                    handleStateUnauthorized();
                }
            } else if (statusCode == 401) {
                handleStateUnauthorized();
            } else {
                reloadContent(null);
                displayError("Unexpected response(" + statusCode + ")", getErrorMessage());
            }
        }

        // Shows the credential dialog only when the backend built for getBackend() reports that it
        // handles authorization; otherwise a 401 changes nothing further on screen.
        private void handleStateUnauthorized() {
            // Ask for credentials in a dialog if the backend handles authorization
            Backend backend = BackendActionRouter
                    .getInstance(getActivity())
                    .buildBackend(getBackend(), null);

            if (backend.getHandlesAuth()) {
                BackendAuthDialog dialog = BackendAuthDialog.newInstance(
                        BackendAuthHandler.getInstance(getActivity()),
                        backend.getRealm());
                dialog.show(getActivity().getSupportFragmentManager(), AUTHDIALOG);
            }
        }

        // Runs when the request produced no HTTP status. A stale cached copy is shown first if
        // allowed. When offline, items already loaded stay visible and only a dialog appears;
        // otherwise the error text is chosen by connectivity.
        @Override
        public void onFailure(String message) {
            updateInProgress = false;
            hideProgressBar();
            pullToRefreshLayout.setRefreshing(false);
            final boolean isConnected = AppUtil.isConnectedToInternet(getActivity());

            String cachePath = null;
            if (getConfiguration() != null) {
                cachePath = getConfiguration().optString("path", null);
            }

            if (cachePath != null && useStaleIfError(cachePath)) {
                showCacheContent(cachePath);
            } else if (hasLoadedContent() && !isConnected) {
                // Keep the already loaded items visible and only notify about the connection
                showInternetErrorDialog();
            } else {
                displayError(message, isConnected ? getErrorMessage() : getConnectionMessage());
            }
        }
    };

    private void showInternetErrorDialog() {
        final MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(getResources()
                .getString(R.string.internet_error));
        messageDialogFragment.show(
                getActivity().getSupportFragmentManager(),
                "messageDialog");
    }

    /**
     * Counts as loaded only when the array is non-null and non-empty, so an empty result is
     * fetched again on resume and is not saved in the bundle.
     */
    private boolean hasLoadedContent() {
        return items != null && items.length() > 0;
    }

    /**
     * Check if the view has any items to show, and adds the items to the listview
     *
     * @param content the items to show
     */
    protected void showContent(JSONArray content) {
        // Null or empty content removes the adapter and shows the empty text instead of building
        // an adapter with no rows.
        if (content != null) {
            if (content.length() > 0) {
                reloadContent(content);
            } else {
                list.setAdapter(null);
                empty.setVisibility(View.VISIBLE);
            }
        } else {
            list.setAdapter(null);
            empty.setVisibility(View.VISIBLE);
            Log.w(TAG, "No array found at " + getItemContentKey());
        }
    }

    /**
     * Displays an error if loading of items fails
     *
     * @param message the message to log
     * @param errormessage the message to show
     */
    private void displayError(String message, String errormessage) {
        Log.e(TAG, message);
        error.setText(errormessage);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the items saved by onSaveInstanceState; if parsing fails, items stays null and
        // onResume fetches again.
        if (savedInstanceState != null) {
            String loadedItems = savedInstanceState.getString(LOADED_ITEMS);
            if (loadedItems != null) {
                try {
                    items = new JSONArray(loadedItems);
                } catch (JSONException e) {
                    Log.d(TAG, "Could not reload previously loaded items.");
                }
            } else {
                Log.i(TAG, "There are no previously loaded items.");
            }
        }

        // The options menu is requested only when search keys are configured, since
        // onCreateOptionsMenu builds the filter view only in that case.
        if (hasSearchKeys()) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * True only when "searchkeys" holds a non-empty array; a non-array value counts as absent.
     */
    private boolean hasSearchKeys() {
        if (getConfiguration() != null &&
                getConfiguration().has("searchkeys")) {
            JSONArray array = getConfiguration().optJSONArray("searchkeys");
            return array != null && array.length() > 0;
        } else {
            return false;
        }
    }

    /**
     * Adds the items to the SearchView so it can be used to filter/search items.
     * For this to work, the adapter of the listview is needed so it must be
     * called AFTER the adapter has been set!
     */
    private void updateSearchView(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof Filterable && filterViewContainer != null) {
            filterViewContainer.updateSearchView((Filterable) adapter);
        }
    }

    /**
     * Null until onCreateOptionsMenu creates it, and stays null when search is off;
     * updateSearchView does nothing while it is null.
     */
    private FilterViewContainer filterViewContainer;

    /**
     * Setup hooks for search/filter functionality
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Header and footer instances get no search view even when search keys are configured.
        if (!isHeaderFooter() && hasSearchKeys()) {
            filterViewContainer = new FilterViewContainer(menu, getActivity(), getTheme());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (hasLoadedContent()) {
            // Stored as a string because a Bundle cannot hold a JSONArray; empty results are not
            // saved.
            outState.putString(LOADED_ITEMS, items.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the handler is registered only while the
        // fragment is started.
        contentUpdateHandler.register(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        contentUpdateHandler.unregister(getActivity());
    }

    @Override
    protected int getLayout() {
        return R.layout.backend_list;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        // These views must be bound here, because onResume and the response handler use the list,
        // the refresh layout and both message views.
        pullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        pullToRefreshLayout.setOnRefreshListener(this);
        list = (ListView) view.findViewById(android.R.id.list);

        error = (TextView) view.findViewById(R.id.error);
        empty = (TextView) view.findViewById(R.id.empty);

        // Set messages
        empty.setText(getEmptyMessage());

        theme(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items already loaded are shown again without a request, and a pending request only gets
        // its progress bar back. Otherwise a fetch starts with the refresh spinner on.
        if (hasLoadedContent() && !updateInProgress) {
            showContent(items);
        } else if (updateInProgress) {
            showProgressBar();
        } else {
            pullToRefreshLayout.setRefreshing(true);
            updateContent();
        }
    }

    private void theme(View view) {
        final ThemeHelper helper = new ThemeHelper(getActivity(), getTheme(), view);
        helper.themeTextView(R.id.empty, "emptyMessage");
        helper.themeTextView(R.id.error, "error");
    }

    /**
     * Fetch data for the list
     */
    private void updateContent() {
        // Cache times are reread first because cacheItem uses them when the response arrives.
        updateCacheTimes();
        boolean cacheItemsShowing = false;
        if (getConfiguration() != null) {
            String path = getConfiguration().optString("path", null);
            if (path != null) {
                // A fresh cache entry is shown with no network request, but if reading it fails, a
                // normal fetch follows. A stale-while-revalidate entry is shown, and a fetch still
                // follows.
                if (useCachedVersion(path)) {
                    if (showCacheContent(path)) {
                        return;
                    }
                } else if (useStaleWhileRevalidate(path)) {
                    cacheItemsShowing = showCacheContent(path);
                }
            }
        }
        JSONObject configuration = getConfiguration();
        String path = configuration != null ? configuration.optString("path", null) : null;

        if (AppUtil.isConnectedToInternet(getActivity())) {
            error.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.INVISIBLE);

            if (path == null) {
                Log.w(TAG, "No path in configuration");
            } else {
                // When cached items are already visible, the refresh runs in the background
                // without the progress bar.
                if (!cacheItemsShowing) {
                    showProgressBar();
                }
                updateInProgress = true;
                // The response is handled by contentUpdateHandler, which clears updateInProgress
                // again.
                BackendHelper.get(getActivity(), path, contentUpdateHandler.getTag(), getBackend(), ReturnType.STRING);
            }
        } else if (!cacheItemsShowing) {
            pullToRefreshLayout.setRefreshing(false);
            if (path != null && useStaleIfError(path)) {
                showCacheContent(path);
            } else if (hasLoadedContent()) {
                showInternetErrorDialog();
            } else {
                displayError(getConnectionMessage(), getConnectionMessage());
            }
        }
    }

    protected void updateCacheTimes() {
        JSONObject configuration = getConfiguration();
        maxAge = 0;
        staleIfError = 0;
        staleWhileRevalidate = 0;
        if (configuration != null) {
            JSONObject cache = configuration.optJSONObject("cache");
            if (cache != null) {
                // Configured values are in seconds and stored in milliseconds; for example,
                // "max-age": 60 gives 60000, and a missing key gives 0.
                maxAge = cache.optInt("max-age") * 1000;
                staleIfError = cache.optInt("stale-if-error") * 1000;
                staleWhileRevalidate = cache.optInt("stale-while-revalidate") * 1000;
            }
        }
    }

    /**
     * All three cache checks go through getFilename, so they look up the same file that cacheItem
     * writes.
     */
    protected boolean useCachedVersion(String filename) {
        return CacheStore.getInstance().useCachedVersion(getContext(), getFilename(filename));
    }

    protected boolean useStaleWhileRevalidate(String filename) {
        return CacheStore.getInstance().useStaleWhileRevalidate(getContext(), getFilename(filename));
    }

    protected boolean useStaleIfError(String filename) {
        return CacheStore.getInstance().useStaleIfError(getContext(), getFilename(filename));
    }

    /**
     * Tries to populate the view with cached data.
     *
     * @param filename the path whose cached data is loaded
     * @return true if cached items are showing
     */
    protected boolean showCacheContent(String filename) {
        // Hides both messages and stops the refresh spinner before reading, even when no cache
        // file exists.
        filename = getFilename(filename);
        boolean cacheItemsShowing = false;
        error.setVisibility(View.INVISIBLE);
        empty.setVisibility(View.INVISIBLE);
        pullToRefreshLayout.setRefreshing(false);

        try {
            InputStream is = CacheStore.getInstance().open(getContext(), filename);
            if (is != null) {
                // The bytes are decoded with the platform default charset, which matches the
                // getBytes() call in cacheItem.
                byte[] data = IO.toByteArray(is);
                String content = new String(data);
                // The object form is tried first because cacheItem always writes an object; the
                // array form covers files that hold a bare array.
                try {
                    // Try to read data as a json object.
                    final JSONObject object = new JSONObject(content);
                    items = JSONUtil.getJSONArray(object, getItemContentKey());
                    showContent(items);
                    cacheItemsShowing = true;
                } catch (JSONException outerException) {
                    // The cached file might contain a json array.
                    try {
                        items = new JSONArray(content);
                        showContent(items);
                        cacheItemsShowing = true;
                    } catch (JSONException innerException) {
                        Log.e(TAG, innerException.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return cacheItemsShowing;
    }

    /**
     * A null array becomes an empty one so the list still gets an adapter. updateSearchView runs
     * after setAdapter because it reads the adapter back from the list, and the adapter also
     * serves as the click and long-click listener.
     */
    private void reloadContent(JSONArray items) {
        if (items == null) {
            items = new JSONArray();
        }
        ListListAdapter adapter = new ListListAdapter(getActivity(),
                getConfiguration(),
                new JSONContentList(items),
                getOriginAffinity());
        list.setAdapter(adapter);
        updateSearchView(list);
        list.setOnItemClickListener(adapter);
        list.setOnItemLongClickListener(adapter);
    }

    /**
     * The configured text is resolved against the current content object through ValueResolver,
     * and the fixed default is used when there is no configuration; getEmptyMessage and
     * getConnectionMessage follow the same pattern.
     */
    public String getErrorMessage() {
        JSONObject json = getConfiguration();
        String message = "Failed to load content";
        if (json != null) {
            message = ValueResolver.getValue(getActivity(), json.optString(ERROR_MESSAGE, message), getContentObject());
        }
        return message;
    }

    public String getEmptyMessage() {
        JSONObject json = getConfiguration();
        String message = "Empty";
        if (json != null) {
            message = ValueResolver.getValue(getActivity(), json.optString("emptymessage", message), getContentObject());
        }
        return message;
    }

    public String getConnectionMessage() {
        JSONObject json = getConfiguration();
        String message = "Failed to load content, no internet connection";
        if (json != null) {
            message = ValueResolver.getValue(getActivity(), json.optString(CONNECTION_MESSAGE, message), getContentObject());
        }
        return message;
    }

    /*
        Events
     */
    @Override
    public void onRefresh() {
        // A pull always goes through updateContent, so a fresh cache entry can satisfy it without
        // a network request.
        updateContent();
    }

    protected void cacheItem(JSONObject itemObject) {
        String path = null;

        JSONObject configuration = getConfiguration();
        if (configuration != null) {
            path = configuration.optString("path", null);
        }

        // Nothing is written unless some cache time is positive; for example, a configuration with
        // no "cache" object leaves all three at 0 and skips saving.
        if (path != null && itemObject != null &&
                (maxAge > 0 || staleIfError > 0 || staleWhileRevalidate > 0)) {
            // Cache
            CacheStore.getInstance()
                    .save(getContext(),
                            getFilename(path),
                            new ByteArrayInputStream(itemObject.toString().getBytes()),
                            maxAge,
                            staleIfError,
                            staleWhileRevalidate);
        }
    }

    protected String getFilename(String path) {
        // The name comes from the path's hashCode; for example, "a" maps to "97.cachefile", and a
        // negative hash keeps its minus sign.
        return String.valueOf(path.hashCode()) + ".cachefile";
    }

    /*
       Creator
     */

    public static class Creator implements ViewCreator {

        /**
         * Builds the fragment for an Action through DynappBaseFragment.prepareFragment; the view
         * defaults to the master affinity.
         */
        @Override
        public BackendListFragment create(Action action) {
            BackendListFragment fragment = new BackendListFragment();
            return DynappBaseFragment.prepareFragment(fragment, action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.MASTER;
        }
    }
}
