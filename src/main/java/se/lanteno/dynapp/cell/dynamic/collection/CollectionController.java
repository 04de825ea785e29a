package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.LoadConfigTask;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.CellLayoutChangedHandler;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.DynappContentProvider;
import se.lanteno.dynapp.util.ConfigUtil;
import se.lanteno.dynapp.util.JSONUtil;

/**
 * A CollectionController handles controlling common properties of a collection view,
 * for example a <code>Spinner</code> or a context menu.
 * <p/>
 * This class supports {@link android.widget.Adapter}s and acts as an intermediate between
 * the configuration, the content and the {@link CollectionPresenter}s.
 */
public class CollectionController
		implements OnGroupChanged, LoadConfigTask.LoadingCompleteListener,
				CellLayoutChangedHandler.OnCellLayoutChangedListener {

	private static final String TAG = CollectionController.class.getSimpleName();
	private final static String CONFIG_PREFIX = "config-";

	private final Context context;
	private JSONObject config;
	private JSONObject layoutConfig;
	private String configResource;
	private String content;
	private String contentProviderType;
	private Map<String, ContentBinder> itemBinders;
	/**
	 * Random group id, unique per controller, so configuration change events reach only this
	 * instance.
	 */
	private String group = UUID.randomUUID().toString();
	private boolean listening;
	private CollectionPresenter cellPresenter;
	private CollectionContentHelper cellContentHelper;
	private DynappContentProvider contentProvider;
	private CellLayoutChangedHandler cellLayoutChangedHandler;

	/**
	 * Construct the controller to handle a {@link CollectionPresenter}
	 * @param cellPresenter		{@link CollectionPresenter} that is handled by this class, for example a list
	 * @param context			context to use to resolve resources
	 * @param config			configuration for the collection, either resource name {@link String}
	 *                          or a JSON {@link String} representation
	 * @param content			content that should be bound to this collection
	 */
	public CollectionController(CollectionPresenter cellPresenter, Context context, String config, String content) {
		this.cellPresenter = cellPresenter;
		this.context = context;
		this.content = content;
		this.cellContentHelper = new CollectionContentHelper();
		this.itemBinders = new HashMap<>();
		resolveConfiguration(config);
	}

	/**
	 * Resolve the configuration and get the cell layout.
	 *
	 * @param config configuration name or json configuration
	 */
	private void resolveConfiguration(String config) {
		if (config != null) {
			// A value with this prefix is a resource name loaded asynchronously; any other value
			// must be inline JSON.
			if (config.startsWith(CONFIG_PREFIX)) {
				configResource = config;
				// listen for updates on the resource to load the configuration when it changes
				DataProvider.register(context, this, group);
				DataProvider.listenFor(context, group, config);
				// Records the registration so releaseResources only removes a group that was
				// actually registered.
				listening = true;
				// start loading the configuration
				new LoadConfigTask(context, this).execute(configResource);
			} else try {
				// json configuration so set it here
				JSONObject jsonConfig = new JSONObject(config);
				configUpdated(jsonConfig);
			} catch (JSONException e) {
				Log.e(TAG, "Configuration not a valid JSONObject", e);
			}
		}
		// set a configuration in case of invalid configuration, most likely from missed resource
		if (this.config == null) {
			this.config = new JSONObject();
		}
	}

	/**
	 * Update config state and notify presenter.
	 */
	private void configUpdated(JSONObject updatedConfig) {
		this.config = updatedConfig;
		// Binders are cached per bindings key from the old config, so they must be dropped before
		// the new config is used.
		clearItemBinders();
		resolveLayout();
		// The provider must be updated before the content, because content resolution may go
		// through it.
		updateContentProvider();
		updateContent();
	}

	/**
	 * Clear item binder map.
	 */
	private void clearItemBinders() {
		itemBinders.clear();
	}

	private void resolveLayout() {
		if (config != null) {
			layoutConfig = config.optJSONObject("layout");
		}
	}

	/**
	 * Upadte the content provider handling the content fetching.
	 * This should only be invoked on content provider type changes.
	 */
	private void updateContentProvider() {
		// The provider is recreated only when its type changes; the old one is forgotten first so
		// it stops sending updates.
		if (contentProviderType == null || !contentProviderType.equals(ConfigUtil.contentProviderType(config))) {
			// provider type changed, update it
			releaseContentProvider();
			contentProviderType = ConfigUtil.contentProviderType(config);
			contentProvider = ContentProviderFactory.createProvider(context, contentProviderType);
			// The controller registers as a listener, so provider changes arrive through
			// onGroupChanged and refresh the content.
			contentProvider.register(this);
		}
	}

	/**
	 * Release the content provider to prevent further update or memory
	 */
	private void releaseContentProvider() {
		if (contentProvider != null) {
			contentProvider.forget();
			contentProvider = null;
		}
	}

	/**
	 * Release the celllayoutchanged handler to prevent this instance from being notified again
	 */
	private void releaseCellLayoutChangedHandler() {
		if (cellLayoutChangedHandler != null) {
			cellLayoutChangedHandler.unregister();
			cellLayoutChangedHandler = null;
		}
	}

	/**
	 * Ask for notifications when a cell changes to update the ui
	 *
	 * @param cellName name of the cell to monitor
	 */
	private void monitorCellForChanges(String cellName) {
		// A single handler is created lazily and shared by every monitored cell name.
		if (cellLayoutChangedHandler == null) {
			cellLayoutChangedHandler = new CellLayoutChangedHandler(context, this);
			cellLayoutChangedHandler.register();
		}
		cellLayoutChangedHandler.addCell(cellName);
	}

	/**
	 * Get content binder for an item.
	 *
	 * @param content row content
	 * @return {@link ContentBinder} for a row
	 */
	private ContentBinder getItemBinder(Content content) {
		JSONObject itemBindingsBinding = ValueResolver.convertSourceFormat(config.optString("itembindingskey", "itembindings"));
		String bindingsKey = ValueResolver.getValue(context, itemBindingsBinding, content);
		ContentBinder itemBinder;
		// Items without a bindings key get the shared DUMMY binder, which is not cached.
		if (TextUtils.isEmpty(bindingsKey)) {
			// no bindings will be applied to the cells, assign a dummy binder
			Log.w(TAG, "No item bindings key for item " + content);
			itemBinder = ContentBinder.DUMMY;
		} else if ((itemBinder = itemBinders.get(bindingsKey)) == null) {
			JSONArray bindings = JSONUtil.getJSONArray(config, bindingsKey);
			if (bindings == null) {
				Log.w(TAG, "No item bindings for item " + content);
				// no bindings will be applied to the cells, assign a dummy binder
				itemBinder = ContentBinder.DUMMY;
			} else {
				itemBinder = new ContentBinder(bindings);
				// Only real binders are cached, so a bindings key missing from config is looked up
				// again for each item.
				itemBinders.put(bindingsKey, itemBinder);
			}
		}

		return itemBinder;
	}

	/**
	 * Invoked during content changes or configuration changes to update the view
	 */
	private void updateContent() {
		if (config != null) {
			// Content passed in is kept across config reloads; config "content" is only used when
			// none was given, and once taken it stays.
			if (content == null) {
				// use the content defined within the configuration
				content = config.optString("content", null);
			}
			// get the content, either from the set content or the configuration
			cellContentHelper.updateContent(context, content, contentProvider, config);
		}
		// The presenter is reloaded even without config so the adapter reflects the current state.
		cellPresenter.reload();
	}

	/**
	 * Get the cellname for the cellType.
	 *
	 * @param cellContent content of the row
	 * @param cellType    type of the cell, for example "cell" or "dropdowncell"
	 * @return the resolved cell name, or <code>null</code> if there is no layout configuration
	 */
	private String resolveCellName(Content cellContent, String cellType) {
		return layoutConfig != null ? ValueResolver.getValue(context, layoutConfig.optString(cellType), cellContent) : null;
	}

	/**
	 * Listen for changes to the configuration group or to the content model group
	 */
	@Override
	public void onGroupChanged(String group) {
		// A change to this controller's own group means its configuration resource changed; any
		// other group refreshes the content only.
		if (!TextUtils.isEmpty(group) && group.equals(this.group)) {
			// main configuration changed, reload it
			new LoadConfigTask(context, this).execute(configResource);
		} else {
			updateContent();
		}
	}

	/**
	 * Configuration updated
	 */
	@Override
	public void loadingComplete(JSONObject configuration) {
		configUpdated(configuration);
	}

	/**
	 * Layout of a monitored cell has changed
	 */
	@Override
	public void onCellLayoutChanged() {
		cellPresenter.reload();
	}

	/**
	 * Get the configuration currently loaded by this controller
	 *
	 * @return configuration as {@link JSONObject}
	 */
	public JSONObject getConfiguration() {
		return config;
	}

	/**
	 * Get the layout configuration currently loaded by this controller
	 *
	 * @return layout configuration {@link JSONObject}
	 */
	public JSONObject getLayoutConfiguration() {
		return layoutConfig;
	}

	public Content getContent() {
		return cellContentHelper.getContent();
	}

	public ContentList getContentList() {
		return cellContentHelper.getContentList();
	}

	/**
	 * Get view from the cell identified by cellType to pass to the adapter
	 *
	 * @param cellContent content assigned to the invdividual cell
	 * @param cellType    type of the cell to get the view for
	 * @param parent      parent of the view
	 * @param defaultCell layout resource to inflate if no cellname can be found
	 * @return configured {@link android.view.View} or inflated defaultCell {@link android.view.View}
	 */
	public View getView(Content cellContent, String cellType, ViewGroup parent, int defaultCell) {
		String cellName = resolveCellName(cellContent, cellType);
		// Every requested cell name is monitored so that edits to its layout reload the presenter.
		monitorCellForChanges(cellName);
		return UIBuilderFactory.getInstance(context).createView(context,
				parent,
				cellName,
				defaultCell,
				null,
				null,
				null);
	}

	/**
	 * Bind a view to a <code>Content</code> using bindings specified for the <code>CollectionPresenter</code>
	 * but using default if not explicit bindings.
	 *
	 * @param view    {@link View} to bind {@link Content} to
	 * @param content {@link Content} to bind {@link View} to
	 */
	public void bindView(View view, Content content) {
		getItemBinder(content).bind(context, view, content);
	}

	/**
	 * Release controller resources.
	 */
	public void releaseResources() {
		// Releases everything this controller subscribed to; call it when the presenter goes away
		// to stop further callbacks.
		if (listening) {
			DataProvider.remove(context, group);
		}
		releaseContentProvider();
		releaseCellLayoutChangedHandler();
	}

	/**
	 * Get the action configured to be invoked on a row click.
	 *
	 * @param position position of the row
	 * @return an {@link Action}
	 */
	public Action getItemAction(int position) {
		Action action = null;
		try {
			JSONObject itemAction = config.getJSONObject("itemaction");
			// A missing "itemaction" is logged and yields null, so callers must check the result.
			action = new Action.Builder().fromJson(context, itemAction, getContentList().get(position)).build(context);
		} catch (JSONException e) {
			Log.e(TAG, "Could not resolve itemaction for config: " + config, e);
		}
		return action;
	}
}
