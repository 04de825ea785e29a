/*
 * Turns a ContentList into grid cells whose cell type, size, badge, bindings and click behaviour
 * all come from a JSON configuration. The constructor reads that configuration once. It records
 * the cell names from ConfigUtil.getAllUsedCells, without duplicates, so that each name becomes a
 * view type, and it computes one LayoutParams that every cell shares. getView creates a cell from
 * the item's resolved cell name and may wrap it in a badge FrameLayout. On every call it then
 * updates the badge and binds the item through a ContentBinder cached per bindings key. The same
 * object handles clicks and long clicks, building an Action from the configured detail fields or
 * from the long-press JSON.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory;
import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;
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

public class GridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

  private static final String TAG = GridAdapter.class.getSimpleName();

  private final ContentList contentList;

  private final Context context;

  private final JSONObject configuration;

  /**
   * Parsed by loadCellConfig and passed to every createView call; stays null when no cellconfig is
   * given or it fails to load or parse.
   */
  private JSONObject cellConfig;

  /**
   * Lazily filled by getItemBinder, keyed by the resolved bindings key, so every item with the
   * same key shares one binder.
   */
  private Map<String, ContentBinder> itemBinders = new HashMap<>();

  private final ViewAffinity originAffinity;

  /**
   * Cell names in first-seen order; a name's index is its view type, so this order must not change
   * once the grid uses the adapter.
   */
  private List<String> cells = new ArrayList<>();

  /**
   * Created once in the constructor and set on every new cell or badge wrapper, so all cells get
   * the same size.
   */
  private final ViewGroup.LayoutParams cellParams;

  private JSONObject longPressAction;

  /**
   * optString defaults to an empty string here, which makes isEnabled return false for every item.
   */
  private String detailAction;

  private String detailParameter;

  private String detailConfirm;

  private String detailConfig;

  private String detailContent;

  /**
   * When true, a click passes the whole list as the action content instead of resolving
   * detailContent against the item.
   */
  private boolean forwardContent;

  private String detailAffinity;

  /**
   * Any non-null value turns on badge wrapping in getView and badge updates for every item.
   */
  private JSONObject badge;

  /**
   * Expression resolved against each item to pick its cell name; see cellForPosition.
   */
  private JSONObject cell;

  /**
   * Already in pixels; a positive value selects the spacing-aware scale factor.
   */
  private int horizontalSpacing;

  private String badgeCell;

  /**
   * Expression resolved per item to the configuration key of its bindings array, "itembindings"
   * unless itembindingskey is set.
   */
  private JSONObject itemBindingsBinding;

  public GridAdapter(Context context, DataProvider dataProvider, JSONObject cfg,
      ContentList contentList, Point paneSize, ViewAffinity originAffinity) {
    configuration = cfg;
    this.originAffinity = originAffinity;
    this.context = context;
    this.contentList = contentList;
    // Defaults used when there is no configuration or layout: a reference height of 320, one
    // column and no fixed size.
    double relativeHeight = 320;
    boolean sizeToFit = false;
    int columns = 1;
    double height = 0;
    double width = 0;
    if (cfg != null) {
      longPressAction = cfg.optJSONObject("longpressaction");
      detailAction = cfg.optString("detailaction");
      detailParameter = cfg.optString("detailparameter");
      detailConfirm = cfg.optString("detailconfirm");
      detailConfig = cfg.optString("detailconfig", null);
      detailContent = cfg.optString("detailcontent", null);
      forwardContent = cfg.optBoolean("forwardcontent", false);
      detailAffinity = cfg.optString("detailaffinity", null);
      badge = cfg.optJSONObject("itembadge");
      if (cfg.has("layout")) {
        JSONObject layout = cfg.optJSONObject("layout");
        if (layout != null) {
          addCells(ConfigUtil.getAllUsedCells(context, contentList, layout, "cell"));
          badgeCell = layout.optString("badgecell", null);
          cell = ValueResolver.convertSourceFormat(layout.optString("cell"));
          horizontalSpacing = UI.dpToPx(context, layout.optInt("horizontalspacing"));
          // A non-empty cellconfig requires a non-null dataProvider, because loadCellConfig checks
          // it first.
          loadCellConfig(dataProvider, layout.optString("cellconfig", null));
          // Clamping to at least 1 keeps the division by columns in the relative-height branch
          // from dividing by zero.
          columns = layout.optInt("columns");
          if (columns < 1) {
            columns = 1;
          }
          relativeHeight = layout.optDouble("relativeheight", 0);
          height = layout.optDouble("height", 0);
          width = layout.optDouble("width", 0);
          sizeToFit = layout.optBoolean("sizetofit", false);
          // A zero relative height falls back to the default
          if (relativeHeight == 0) {
            relativeHeight = 320;
          }
        }
      }
      itemBindingsBinding =
          ValueResolver.convertSourceFormat(cfg.optString("itembindingskey", "itembindings"));
    }

    int w;
    int h;
    // A fixed size applies only when both height and width are non-zero dp values; the width is
    // then capped at the pane width.
    if (height != 0 && width != 0) {
      h = UI.dpToPx(context, (int) height);
      int maxW = UI.dpToPx(context, (int) width);
      maxW = Math.min(maxW, paneSize.x);
      // Width and height are scaled by the same factor, so the configured aspect ratio is kept.
      if (sizeToFit) {
        double factor;
        if (horizontalSpacing > 0) {
          factor = UI.resolveScaleFactorToFit(paneSize, maxW, horizontalSpacing);
        } else {
          factor = UI.resolveScaleFactorToFit(paneSize, maxW);
        }
        w = (int) (maxW * factor);
        h = (int) (h * factor);
      } else {
        w = maxW;
      }
    } else {
      // Example: a 720 px pane at density 2 gives width1 = 640, factor 1.125. With relativeHeight
      // 320 and 2 columns that is 180 dp, or 360 px.
      int width1 = UI.dpToPx(context, UI.REFERENCE_SCREEN_WIDTH);
      // The cast gives floating-point division, so panes narrower than the reference width still
      // get a fractional factor.
      double factor = (float) paneSize.x / width1;
      height = factor * relativeHeight / columns;
      // Rounding up before conversion keeps a fractional dp height from shrinking, and
      // MATCH_PARENT leaves the width to the grid column.
      h = UI.dpToPx(context, (int) Math.ceil(height));
      w = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    // Older platform versions expect grid children to carry AbsListView.LayoutParams, so the
    // subclass is used below Lollipop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      cellParams = new ViewGroup.LayoutParams(w, h);
    } else {
      cellParams = new AbsListView.LayoutParams(w, h);
    }
  }

  /**
   * Skips a null list and keeps only the first occurrence of each name, so view type indexes stay
   * stable.
   */
  private void addCells(List<String> usedCells) {
    if (usedCells != null) {
      for (String cell : usedCells) {
        if (!cells.contains(cell)) {
          cells.add(cell);
        }
      }
    }
  }

  /**
   * Example: with cells [a, b], an item resolving to "b" is type 1, while one resolving to "c" or
   * null falls back to type 0.
   */
  @Override
  public int getItemViewType(int position) {
    String cell = cellForPosition(position);
    int lastIndex = cells.indexOf(cell);
    if (lastIndex != -1) {
      return lastIndex;
    } else {
      return 0;
    }
  }

  /**
   * Never less than 1, because an adapter must report at least one view type.
   */
  @Override
  public int getViewTypeCount() {
    if (cells.size() > 0) {
      return cells.size();
    } else {
      return 1;
    }
  }

  /**
   * The value is first treated as a name the data provider can supply; if it cannot, the value
   * itself is parsed as inline JSON. Errors are only logged and leave cellConfig as it was.
   */
  private void loadCellConfig(DataProvider dataProvider, String cfg) {
    if (!TextUtils.isEmpty(cfg)) {
      if (dataProvider.available(cfg)) {
        try {
          cellConfig = new JSONObject(dataProvider.getString(cfg));
        } catch (IOException e) {
          Log.e(TAG, "Could not load cell config", e);
        } catch (JSONException e) {
          Log.e(TAG, "Could not parse cell config", e);
        }
      } else {
        try {
          cellConfig = new JSONObject(cfg);
        } catch (JSONException e) {
          Log.e(TAG, "Could not parse inline cell config", e);
        }
      }
    }
  }

  @Override
  public int getCount() {
    // A null list reports zero items, but getItem still expects a non-null list.
    return this.contentList != null ? this.contentList.size() : 0;
  }

  @Override
  public Content getItem(int position) {
    return this.contentList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position is the id, so ids change when the list changes and are not stable.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Below Lollipop, recycled views are not reused when there are several cell types
    if (getViewTypeCount() > 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      convertView = null;
    }

    // A cell and its badge wrapper are built only when no reusable view is given; a recycled view
    // already has them.
    if (convertView == null) {
      String cell = cellForPosition(position);
      convertView =
          UIBuilderFactory.getInstance(context).createView(context, parent, cell,
              R.layout.celldefault, null, null, cellConfig);
      if (badge != null) {
        FrameLayout badgeWrapper = null;
        CellBuilder cellBuilder = CellBuilderFactory.getInstance(context);
        // A custom badge cell is used only when badgeCell names one the builder can create; any
        // error leaves badgeWrapper null, which selects the default wrapper layout.
        if (!TextUtils.isEmpty(badgeCell) && cellBuilder.canCreateCell(badgeCell)) {
          try {
            badgeWrapper =
                (FrameLayout) cellBuilder.createCell(context, badgeCell, parent);
          } catch (InvalidCellConfigurationException e) {
            Log.e(TAG, "Invalid badge configuration", e);
          } catch (NoCellConfigurationException e) {
            Log.e(TAG, "No configuration for badge", e);
          }
        }

        if (badgeWrapper == null) {
          badgeWrapper =
              (FrameLayout) LayoutInflater.from(context).inflate(R.layout.grid_badge_wrapper,
                  parent, false);
          BadgeHelper.theme(badgeWrapper, ThemeBuilder.getInstance(context));
        }

        // The cell fills the wrapper, and adding it at index 0 draws it beneath any badge views
        // the wrapper already holds.
        convertView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        badgeWrapper.addView(convertView, 0);
        convertView = badgeWrapper;
        // The wrapper, not the inner cell, becomes the grid child, so it takes the shared cell
        // size.
        convertView.setLayoutParams(cellParams);
      } else {
        convertView.setLayoutParams(cellParams);
      }
    }

    // Runs for new and recycled views alike, so the badge and bindings always show the current
    // item.
    Content item = this.getItem(position);
    if (badge != null) {
      updateBadge(convertView, item);
    }
    ContentBinder binder = getItemBinder(item);
    binder.bind(context, convertView, item);
    return convertView;
  }

  /**
   * The type, value and override expressions from the badge configuration are each resolved
   * against the item before BadgeHelper applies them.
   */
  private void updateBadge(View view, Content item) {
    BadgeType type =
        BadgeType.resolve(ValueResolver.getValue(context, badge.optString("type"), item));

    String value = ValueResolver.getValue(context, badge.optString("value"), item);

    String override = ValueResolver.getValue(context, badge.optString("override"), item);

    BadgeHelper.update(view, type, value, override);
  }

  /**
   * An item is clickable only when the detail action resolves, for that item, to something an
   * action handler accepts; a missing action or a null item gives false.
   */
  @Override
  public boolean isEnabled(int position) {
    if (detailAction != null && detailAction.length() > 0) {
      Object item = this.getItem(position);
      if (item instanceof Content) {
        String detailActionValue = ValueResolver.getValue(context, detailAction, getItem(position));
        return ActionHandlerFactory.getInstance(context).canHandle(context, detailActionValue);
      }
    }

    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Reads the item through the parent, which returns the item from the adapter the grid holds.
    Content item = (Content) parent.getItemAtPosition(position);
    Action.Builder builder = new Action.Builder();

    // Each detail field is an expression resolved against the clicked item, and the title comes
    // from the item's "title" binding.
    if (forwardContent) {
      builder.setContent(contentList);
    } else {
      builder.setContent(context, detailContent, item);
    }

    builder.setAction(context, detailAction, item).setParameter(context, detailParameter, item)
        .setConfirm(context, detailConfirm, item).setConfiguration(context, detailConfig, item)
        .setSelection(item).setAffinity(context, detailAffinity, item)
        .setTitle(getItemBinder(item).valueForView(context, "title", item)).build(context)
        .handle(context);
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    boolean handled = false;
    // Returns false when no long-press action is configured, so the long click counts as
    // unhandled.
    if (longPressAction != null) {
      Content item = (Content) parent.getItemAtPosition(position);
      handled = new Action.Builder().fromJson(context, longPressAction, item)
          .buildAndHandle(context);
    }
    return handled;
  }

  public ContentList getContentList() {
    return this.contentList;
  }

  /** Return a content binder for a specific content item. */
  protected ContentBinder getItemBinder(Content content) {
    // Items may resolve to different keys and so use different bindings arrays. An empty key or a
    // missing array gives ContentBinder.DUMMY, which is not cached, so the lookup is retried on
    // the next call.
    String key = ValueResolver.getValue(context, itemBindingsBinding, content);
    if (TextUtils.isEmpty(key)) {
      Log.w(TAG, "No item bindings key for item " + content);
      return ContentBinder.DUMMY;
    }

    ContentBinder itemBinder = itemBinders.get(key);
    if (itemBinder == null) {
      JSONArray itemBindings = JSONUtil.getJSONArray(configuration, key);
      if (itemBindings == null) {
        Log.w(TAG, "No item bindings for item " + content);
        return ContentBinder.DUMMY;
      }

      itemBinder = new ContentBinder(itemBindings);
      // Each binder gets the adapter's origin affinity before it is cached.
      itemBinder.setOriginAffinity(originAffinity);
      itemBinders.put(key, itemBinder);
    }

    return itemBinder;
  }

  /**
   * Supplies both the view type in getItemViewType and the cell to create in getView, so the two
   * always agree.
   */
  private String cellForPosition(int position) {
    return ValueResolver.getValue(context, cell, this.getItem(position));
  }

}
