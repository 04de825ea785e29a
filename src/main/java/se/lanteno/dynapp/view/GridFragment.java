/*
 * Shows a configured ContentList in a GridView and rebuilds the adapter whenever the content
 * reloads. reloadContent applies spacing and then hands a loader to asyncLoadContent. The loader
 * sets the empty message and column layout and saves the grid state, builds a GridAdapter for the
 * list, then installs that adapter as the grid's adapter and click listeners, restoring the saved
 * state on request. Unread-count changes and cell layout changes both lead to refreshes. Their
 * handlers are registered in onCreateView and unregistered in onDestroyView. paneSize chooses,
 * from the action's affinity, the area the cells are sized against.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappContentLoader;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UnreadCountHandler;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.CellLayoutChangedHandler;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.util.ConfigUtil;
import se.lanteno.dynapp.util.UIUtil;

public class GridFragment extends DynappBaseFragment implements
    CellLayoutChangedHandler.OnCellLayoutChangedListener {
  private static final String TAG = GridFragment.class.getSimpleName();

  /**
   * Created in onCreateView; onDestroyView expects it to be non-null.
   */
  private CellLayoutChangedHandler cellLayoutChangedHandler;

  private GridView grid;

  private TextView emptyView;

  private UnreadCountHandler unreadCountHandler = new UnreadCountHandler() {
    @Override
    public void countChanged(Set<String> dataItems) {
      reload();
    }

    @Override
    public void itemStateChanged(String item) {
      reload();
    }

    // A BaseAdapter is only refreshed in place; any other adapter, such as a wrapper returned by
    // UIUtil.addAnimation, causes a full reload.
    private void reload() {
      ListAdapter adapter = getAbsListView().getAdapter();
      if (adapter instanceof BaseAdapter) {
        ((BaseAdapter) adapter).notifyDataSetChanged();
      } else {
        reloadContent(true);
      }
    }
  };

  @Override
  public void onCellLayoutChanged() {
    reloadContent(true);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unreadCountHandler.unregister(getActivity());
    cellLayoutChangedHandler.unregister();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View vg = super.onCreateView(inflater, container, savedInstanceState);
    // The grid layout is inflated into the base fragment's content container and attached to it.
    View view = inflater.inflate(R.layout.grid, (ViewGroup) vg.findViewById(R.id.content), true);

    this.grid = (GridView) view.findViewById(R.id.grid);
    this.emptyView = (TextView) view.findViewById(android.R.id.empty);
    theme(view);

    cellLayoutChangedHandler = new CellLayoutChangedHandler(getActivity(), this);
    cellLayoutChangedHandler.register();

    unreadCountHandler.register(getActivity());

    // Loads content straight away, so the grid is filled as soon as the view exists.
    reloadContent(true);

    return addHeaderAndFooter(vg);
  }

  private void updateUnreadCountItems(ContentList contentList) {
    // Clearing first means only the items of the current list are tracked for unread counts.
    unreadCountHandler.clear();
    unreadCountHandler.addContentList(getActivity(), getConfiguration(), contentList);
  }

  private void theme(View view) {
    ThemeHelper helper = new ThemeHelper(getActivity(), getTheme(),
        view);
    helper.themeTextView(android.R.id.empty, "emptyMessage");
  }

  /**
   * With keepState true, the grid's saved instance state is restored after the new adapter is set,
   * which keeps the scroll position across reloads.
   */
  protected void reloadContent(final boolean keepState) {
    updateSpacing();
    asyncLoadContent(new DynappContentLoader<GridAdapter>() {

      private Parcelable state;

      public void onPreLoad() {
        if (getConfiguration() != null) {
          // The empty message falls back to the string resource, or to an empty string without a
          // context; a configured emptymessage is resolved against the fragment's content object.
          String empty = "";
          if (getContext() != null) {
            empty = getResources().getString(R.string.empty_message);
          }

          String emptyMessage =
              getConfiguration() != null ? ValueResolver.getValue(getActivity(),
                  getConfiguration().optString("emptymessage", empty), getContentObject()) : empty;
          emptyView.setText(emptyMessage);
          grid.setEmptyView(emptyView);
        }

        // Captured before the adapter is replaced, because onLoaded restores it after.
        state = grid.onSaveInstanceState();
        // A configured column count of 1 or more is used as is. Otherwise, a layout with both
        // width and height uses AUTO_FIT (-1) with a column width scaled to fit the pane, and any
        // other layout uses one column.
        int columns = getLayoutConfiguration().optInt("columns", -1);
        if (columns < 1) {
          if (getLayoutConfiguration().optInt("height", 0) > 0
              && getLayoutConfiguration().optInt("width", 0) > 0) {
            columns = -1;
            int columnWidth =
                UI.dpToPx(getActivity(), getLayoutConfiguration().optInt("width", 0));
            int horizontalSpacing =
                UI.dpToPx(getActivity(), getLayoutConfiguration().optInt("horizontalspacing"));
            double factor;
            if (horizontalSpacing > 0) {
              factor =
                  UI.resolveScaleFactorToFit(paneSize(), columnWidth, horizontalSpacing);
            } else {
              factor = UI.resolveScaleFactorToFit(paneSize(), columnWidth);
            }
            // The compound assignment truncates the scaled width back to whole pixels.
            columnWidth *= factor;
            grid.setColumnWidth(columnWidth);
          } else {
            columns = 1;
          }

          // sizetofit defaults to true in this method and is read only when no column count is
          // configured.
          if (getLayoutConfiguration().optBoolean("sizetofit", true)) {
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
          } else {
            grid.setStretchMode(GridView.STRETCH_SPACING);
          }
        }

        grid.setNumColumns(columns);
      }

      // With hidereloadindicator set, the progress bar shows only while the grid has no adapter or
      // an empty one, so reloads over visible content are silent.
      public boolean shouldShowProgressBar() {
        boolean result = true;
        JSONObject cfg = getConfiguration();
        if (cfg != null && cfg.optBoolean("hidereloadindicator", false)) {
          ListAdapter lastAdapter = grid.getAdapter();
          result = lastAdapter == null || lastAdapter.getCount() == 0;
        }
        return result;
      }

      @Override
      public GridAdapter loadContent() {
        FragmentActivity activity = getActivity();
        // Without an activity, no adapter is built, and onLoaded then changes nothing.
        if (activity == null) {
          return null;
        }

        ContentList list = GridFragment.this.getContentList();
        // Unread tracking is updated for the new list before the adapter for it is built.
        updateUnreadCountItems(list);
        return GridFragment.this.createAdapter(activity, list);
      }

      @Override
      public void onLoaded(GridAdapter adapter) {

        if (adapter != null) {
          JSONObject layoutCfg = GridFragment.this.getLayoutConfiguration();
          if (layoutCfg != null) {
            // Registers every cell name the list uses, plus the badge cell, so that a change to
            // any of their layouts calls onCellLayoutChanged and reloads the grid.
            List<String> allCells =
                ConfigUtil.getAllUsedCells(getActivity(), adapter.getContentList(), layoutCfg,
                    "cell");
            cellLayoutChangedHandler.addAllCells(allCells);
            cellLayoutChangedHandler.addCell(layoutCfg.optString("badgecell"));
          }

          GridView v = GridFragment.this.grid;
          String animation = getConfigString("animation");
          // The grid may hold an animation wrapper, but the raw GridAdapter receives the item
          // click and long-click events.
          v.setAdapter(UIUtil.addAnimation(adapter, animation, grid));
          v.setOnItemClickListener(adapter);
          v.setOnItemLongClickListener(adapter);
          if (keepState) {
            v.onRestoreInstanceState(state);
          }
        }
      }
    });
  }

  /**
   * Overridable hook; the adapter sizes its cells against paneSize().
   */
  protected GridAdapter createAdapter(Context context, ContentList list) {
    return new GridAdapter(context, getDataProvider(), getConfiguration(), list, paneSize(),
        getOriginAffinity());
  }

  /**
   * Horizontal spacing also becomes the right padding, and vertical spacing becomes the top,
   * bottom and left padding. Without a layout configuration, all spacing and padding are reset to
   * zero.
   */
  private void updateSpacing() {
    JSONObject layoutCfg = getLayoutConfiguration();
    if (layoutCfg != null) {
      FragmentActivity activity = getActivity();
      if (activity == null) {
        Log.w(TAG, "Can not calculate spacing without context");
        return;
      }
      int horizontalSpacing = layoutCfg.optInt("horizontalspacing", 0);
      grid.setHorizontalSpacing(UI.dpToPx(activity, horizontalSpacing));
      int verticalSpacing = UI.dpToPx(activity, layoutCfg.optInt("verticalspacing", 0));
      grid.setVerticalSpacing(verticalSpacing);
      int horizontalSpacingPx = UI.dpToPx(activity, horizontalSpacing);
      grid.setPadding(verticalSpacing, verticalSpacing, horizontalSpacingPx, verticalSpacing);
    } else {
      grid.setHorizontalSpacing(0);
      grid.setVerticalSpacing(0);
      grid.setPadding(0, 0, 0, 0);
    }
  }

  /**
   * Without an activity this returns an empty Point, which every size computation must tolerate.
   */
  protected Point paneSize() {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      Log.w(TAG, "Trying to resolve pane size without activity");
      return new Point();
    }

    switch (getDynappAction().getAffinity()) {
      case MASTER:
        return UIUtil.masterSize(activity);
      case DETAIL:
        // A detail pane uses the detail size only on tablets; on phones it takes the whole screen.
        return UIUtil.isTablet(activity) ? UIUtil.detailSize(activity) : UI
            .getScreenSize(activity);
      case FULLSCREEN:
        return UI.getScreenSize(activity);
      // Any other affinity uses the master size on tablets and the screen size elsewhere.
      default:
        return UIUtil.isTablet(activity) ? UIUtil.masterSize(activity) : UI
            .getScreenSize(activity);
    }
  }

  @Override
  public void onGroupChanged(String group) {
    super.onGroupChanged(group);
    reloadContent(keepStateOnReload());
  }

  public boolean keepStateOnReload() {
    JSONObject cfg = getConfiguration();
    // Keeping the grid state on reload is the default when there is no configuration or no
    // keepstateonreload flag.
    return cfg != null ? cfg.optBoolean("keepstateonreload", true) : true;
  }

  @Override
  protected AbsListView getAbsListView() {
    return grid;
  }

  @Override
  protected boolean useParallaxLayout() {
    return true;
  }

  /**
   * Builds grid fragments for actions; a grid opens in the master pane unless the action asks for
   * another affinity.
   */
  public static class Creator implements ViewCreator {
    @Override
    public GridFragment create(Action action) {
      return prepareFragment(new GridFragment(), action);
    }

    @Override
    public ViewAffinity defaultAffinity() {
      return ViewAffinity.MASTER;
    }
  }

}
