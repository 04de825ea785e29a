/*
 * Turns a ContentList and its JSON configuration into list rows, clicks and long clicks. update
 * reads the configuration, flattens the content into section titles and items with a
 * SectionOrganizer and collects every cell name the layout can use. getView resolves a cell name
 * per position, with odd rows using the alternate cell, builds the row (optionally inside a badge
 * holder), sets its height and background, then binds the item through a ContentBinder cached per
 * item-bindings key. getItemViewType gives content rows two types per known cell, so recycled
 * views match both cell and row parity. Clicks build an Action from the detail settings; long
 * clicks build one from longpressaction.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory;
import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilder;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilderFactory;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.NoCellConfigurationException;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.util.ConfigUtil;
import se.lanteno.dynapp.util.JSONUtil;

/**
 * List adapter that builds its rows from the configured cells.
 */
public class ListListAdapter extends DynappBaseAdapter implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final String TAG = ListListAdapter.class.getSimpleName();
	private final ContentList contentList;
	private final Context context;
	private final LayoutInflater inflater;
	private final Theme theme;
	private Map<String, ContentBinder> itemBinders;
	private JSONObject cellAlternate;
	private JSONObject cell = null;
	private int rowHeight;
	private JSONObject rowHeightBinding;
	private JSONObject badge;
	private String badgeCell;
	private JSONObject longPressAction;
	private JSONObject itemBindingsBinding;
	private JSONObject configuration;
	private String detailAction;
	private String detailParameter;
	private String detailConfirm;
	private String detailConfig;
	private String detailContent;
	private String detailAffinity;
	private boolean forwardContent;
	private List<String> cells;

	public ListListAdapter(final Context context,
			final JSONObject configuration, final ContentList contentList) {
		this(context, configuration, contentList, null);
	}

	public ListListAdapter(final Context context,
			final JSONObject configuration, final ContentList contentList, ViewAffinity originAffinity) {
		setOriginAffinity(originAffinity);
		this.context = context;
		theme = ThemeBuilder.getInstance(context);
		this.contentList = contentList;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		update(configuration, contentList);
	}

	@Override
	public int getItemViewType(final int position) {
		// Only type 2 is split further; for cells [a, b], row 5 using b gives 2 + 1*2 + 1 = 5, and
		// row 4 using an unknown cell gives 2 + 2*2 + 0 = 6.
		int viewType = super.getItemViewType(position);
		if (viewType == 2) {
			int cellIndex = cells.indexOf(cellForPosition(position));
			if (cellIndex != -1) {
				viewType += cellIndex * 2;
			} else {
				viewType += cells.size() * 2;
			}
			viewType += position % 2 == 0 ? 0 : 1;
		}
		return viewType;
	}

	private String cellForPosition(final int position) {
		// Even positions use cell and odd ones cellAlternate, which is the same object when no
		// alternate is configured.
		return ValueResolver.getValue(context, position % 2 == 0 ? cell : cellAlternate, (Content) getItem(position));
	}

	@Override
	public int getViewTypeCount() {
		// This must cover every value getItemViewType can return: two per known cell, plus two
		// for rows that fall back to the default cell, which any row whose cell binding resolves
		// to no name does.
		return super.getViewTypeCount() + (cells.size() * 2) + 2;
	}

	public void update(final JSONObject configuration, final ContentList contentList) {
		this.configuration = configuration;
		// cells and binders are rebuilt on each update, so view types and cached binders follow
		// the new configuration.
		cells = new ArrayList<String>();
		itemBinders = new HashMap<String, ContentBinder>();
		if (configuration != null) {
			longPressAction = configuration.optJSONObject("longpressaction");
			setSearchKeys(configuration.optJSONArray("searchkeys"));
			// Content is flattened into section titles and items, with the boundary marker
			// settings passed along before the list is stored with setItems.
			setItems(createFlatRepresentation(new SectionOrganizer(context,
					configuration), contentList, configuration
					.optJSONObject("boundarymarker"), configuration
					.optJSONArray("boundarymarkers")));
			detailAction = configuration.optString("detailaction");
			detailParameter = configuration.optString("detailparameter");
			detailConfirm = configuration.optString("detailconfirm");
			// Detail config and content default to null when absent, while the other detail
			// settings default to an empty string.
			detailConfig = configuration.optString("detailconfig", null);
			detailContent = configuration.optString("detailcontent", null);
			detailAffinity = configuration.optString("detailaffinity");
			forwardContent = configuration.optBoolean("forwardcontent", false);
			badge = configuration.optJSONObject("itembadge");
			// The key naming each item's bindings array is itself a binding, resolved per item in
			// getItemBinder; it defaults to "itembindings".
			itemBindingsBinding = ValueResolver.convertSourceFormat(configuration.optString("itembindingskey", "itembindings"));

			if (configuration.has("layout")) {
				JSONObject layoutConfig = configuration.optJSONObject("layout");
				if (layoutConfig != null) {
					badgeCell = layoutConfig.optString("badgecell");
					String cellString = layoutConfig.optString("cell");
					if (!TextUtils.isEmpty(cellString)) {
						cell = ValueResolver.convertSourceFormat(cellString);
					}
					addCells(ConfigUtil.getAllUsedCells(context, contentList, layoutConfig, "cell"));
					String cellAlternateString = layoutConfig.optString("cellalternate");
					if (TextUtils.isEmpty(cellAlternateString)) {
						// Without an alternate, odd rows reuse the even cell, so only that cell's
						// names are registered.
						cellAlternate = cell;
					} else {
						cellAlternate = ValueResolver.convertSourceFormat(cellAlternateString);
						addCells(ConfigUtil.getAllUsedCells(context, contentList, layoutConfig, "cellalternate"));
					}
					rowHeightBinding = layoutConfig.optJSONObject("rowheight");
					// rowheight may be a binding object, resolved per item, or a number in dp; an
					// object or a non-positive value leaves rowHeight 0, meaning the theme height
					// is used, while 56 gives dpToPx(56).
					double rowHeightDouble = layoutConfig.optDouble("rowheight", -1);
					rowHeight = rowHeightDouble > 0 ? UI.dpToPx(context, rowHeightDouble) : 0;
				}
			}
		} else {
			setItems(null);
		}
	}

	private void addCells(List<String> usedCells) {
		if (usedCells != null) {
			for (String string : usedCells) {
				// Duplicates are skipped and first-seen order is kept, so a cell's index, and its
				// view type, is stable for one configuration.
				if (!cells.contains(string)) {
					cells.add(string);
				}
			}
		}
	}

	/**
	 * An item is enabled only if its detail action can be handled.
	 */
	@Override
	public boolean isEnabled(final int position) {
		// Rows without Content, such as section titles, and lists without a detail action are
		// never enabled.
		if (detailAction != null && detailAction.length() > 0 && getItem(position) instanceof Content) {
			String action = ValueResolver.getValue(context, detailAction, (Content) getItem(position));
			return ActionHandlerFactory.getInstance(context).canHandle(context, action);
		}
		return false;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		// A non-null view from the base class is returned unchanged; only null leads to building
		// and binding a content row here.
		View view = getView(position, convertView, parent, inflater, theme, context);
		if (view == null) {
			// Recycled views skip construction and styling, but binding below runs for both new
			// and recycled views.
			view = convertView;
			if (view == null) {
				String cellName = cellForPosition(position);
				if (badge != null) {
					FrameLayout badgeHolder = null;
					CellBuilder cellBuilder = CellBuilderFactory.getInstance(context);
					// A configured badge cell is used when it can be created; on any failure, or
					// when none is set, the default badge layout is inflated.
					if (!TextUtils.isEmpty(badgeCell) && cellBuilder.canCreateCell(badgeCell)) {
						try {
							badgeHolder = (FrameLayout) cellBuilder.createCell(context, badgeCell, parent);
						} catch (InvalidCellConfigurationException e) {
							Log.e(TAG, "Invalid badge configuration", e);
						} catch (NoCellConfigurationException e) {
							Log.e(TAG, "No configuration for badge", e);
						}
					}

					if (badgeHolder == null) {
						badgeHolder = (FrameLayout) inflater.inflate(R.layout.grid_badge_wrapper, parent, false);
						BadgeHelper.theme(badgeHolder, ThemeBuilder.getInstance(context));
					}

					UIBuilder factory = UIBuilderFactory.getInstance(context);
					view = factory.createView(context, badgeHolder, cellName, R.layout.celldefault, null, null,null);
					ViewGroup.LayoutParams badgeHolderLP = badgeHolder.getLayoutParams();
					ViewGroup.LayoutParams viewParams = view.getLayoutParams();
					// The holder takes the cell's height and the cell fills the holder, so the
					// badge sits over the row.
					badgeHolderLP.height = viewParams.height;
					viewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					badgeHolder.addView(view, 0);
					view = badgeHolder;
				} else {
					UIBuilder factory = UIBuilderFactory.getInstance(context);
					view = factory.createView(context, parent, cellName, R.layout.celldefault, null, null,null);
				}
				Content item = (Content) getItem(position);
				int rowHeight = getRowHeight(item);
				// Use row height if present, otherwise list preferred item height from theme.
				final int rowHeightFinal;
				if (rowHeight > 0) {
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					lp.height = rowHeight;
					view.setLayoutParams(lp);
					rowHeightFinal = rowHeight;
				} else {
					// Falls back to the theme's preferred list item height, or -1 if the attribute
					// is missing, only to size the selectable background.
					int[] attr = new int[] {android.R.attr.listPreferredItemHeight};
					TypedArray typedArray = context.obtainStyledAttributes(attr);
					rowHeightFinal = typedArray.getDimensionPixelSize(0, -1);
					typedArray.recycle();
				}
				CellBuilder cellBuilder = CellBuilderFactory.getInstance(context);
				if (!cellBuilder.viewHasThemeBackground(cellName)) {
					// Background keys alternate by row parity unless the cell brings its own
					// background.
					theme.setSelectableBackgroundColor(context, view, position % 2 == 0 ? "tableBackground" : "tableBackgroundAlt", rowHeightFinal);
				}
			}
			final Content item = (Content) getItem(position);
			if (badge != null) {
				updateBadge(view, item);
			}
			// Binding runs on every call because a recycled view still shows the previous item.
			getItemBinder(item).bind(context, view, item);
			View disclosureIndicator = view.findViewById(R.id.disclosureIndicator);
			if (disclosureIndicator != null) {
				// The indicator shows only when the row is enabled, that is, when its detail
				// action can be handled.
				disclosureIndicator.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
			}
		}
		return view;
	}

	private void updateBadge(View view, final Content item) {
		final BadgeType type = BadgeType.resolve(ValueResolver.getValue(context, badge.optString("type"), item));
		final String value = ValueResolver.getValue(context, badge.optString("value"), item);
		final String override = ValueResolver.getValue(context, badge.optString("override"), item);
		BadgeHelper.update(view, type, value, override);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Content item = ((Content) parent.getItemAtPosition(position));
		Action.Builder builder = new Action.Builder();
		// With forwardContent the whole list is passed on; otherwise the content is resolved from
		// the item.
		if (forwardContent) {
			builder.setContent(contentList);
		} else {
			builder.setContent(context, detailContent, item);
		}
		builder.setAction(context, detailAction, item)
		.setParameter(context, detailParameter, item)
		.setConfirm(context, detailConfirm, item)
		.setConfiguration(context, detailConfig, item)
		.setSelection(item)
		.setOriginAffinity(getOriginAffinity())
		.setAffinity(context, detailAffinity, item)
		.setTitle(getItemBinder(item).valueForView(context, "title", item))
		.build(context)
		.handle(context);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (longPressAction != null) {
			Content item = ((Content) parent.getItemAtPosition(position));
			// The result of handling the action is returned, so the long press is consumed only
			// when it was handled.
			return new Action.Builder().fromJson(context, longPressAction, item).setOriginAffinity(getOriginAffinity()).buildAndHandle(context);
		}
		return false;
	}

	private ContentBinder getItemBinder(final Content item) {
		// Binders are cached per resolved key; an empty key or a missing array returns DUMMY
		// without caching, so later calls look it up again.
		final String key = ValueResolver.getValue(context, itemBindingsBinding, item);
		if (TextUtils.isEmpty(key)) {
			Log.w(TAG, "No item bindings key for item "+item);
			return ContentBinder.DUMMY;
		}
		ContentBinder binder = itemBinders.get(key);
		if (binder == null) {
			JSONArray itemBindings =  JSONUtil.getJSONArray(configuration, key);
			if (itemBindings == null) {
				Log.w(TAG, "No item bindings for item "+item);
				return ContentBinder.DUMMY;
			}
			binder = new ContentBinder(itemBindings);
			binder.setOriginAffinity(getOriginAffinity());
			itemBinders.put(key, binder);
		}

		return binder;
	}

	private int getRowHeight(Content item) {
		if (rowHeightBinding != null) {
			// A per-item height binding takes precedence; a value that fails to parse falls back
			// to the fixed row height.
			String rowHeightString = ValueResolver.getValue(context, rowHeightBinding, item);
			try {
				double rowHeight = Double.parseDouble(rowHeightString);
				return UI.dpToPx(context, rowHeight);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Could not resolve row height");
			}
		}
		return rowHeight;
	}

}
