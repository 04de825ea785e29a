/*
 * Shows a content list as a horizontally swiped set of pages, each page a grid of rows by columns
 * cells built from the configured cell template. update() reads the spacing and the cell template
 * from the layout configuration, then creates a GridPageAdapter. The adapter's constructor loads
 * the item list and bindings and writes rows, columns and fill into fields that the fragment also
 * reads. The page indicator is shown only when there are more items than fit on one page. Tapping
 * a cell runs the configured detail action for that item, and the current page survives recreation
 * through the saved instance state.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;

public class GridPagerFragment extends DynappBaseFragment {
	private final static String TAG = GridPagerFragment.class.getSimpleName();
	/**
	 * Bundle key for the page that was showing; onCreateView reads it back into lastSelection.
	 */
	private final static String PAGE_INDEX = "index";

	/**
	 * Grid size, written by GridPageAdapter's constructor from the layout configuration, with both
	 * reset to 2 when either is missing; getCount, instantiateItem and updatePagerVisibility all
	 * depend on it.
	 */
	private int rows;
	private int columns;
	/**
	 * Gap in pixels, used as the pager's page margin and as the right and bottom margins between
	 * cells.
	 */
	private int spacing;
	private String cell;
	private ViewPager pager;
	/**
	 * Page to restore after recreation, or -1 for none.
	 */
	private int lastSelection;
	private CirclePageIndicator pageIndicator;

	public GridPagerFragment() {
		rows = 2;
		columns = 2;
		spacing = 0;
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// A page is saved only once the pager has built at least one page view, so an empty pager
		// leaves no index behind.
		if (pager != null && pager.getChildCount() > 0) {
			outState.putInt(PAGE_INDEX, pager.getCurrentItem());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.grid_page, (ViewGroup) contentView.findViewById(R.id.content), true);
		pager = view.findViewById(R.id.viewPager);
		lastSelection = (savedInstanceState != null) ? savedInstanceState.getInt(PAGE_INDEX, -1) : -1;
		// On first creation pageIndicator is still null here, so the updatePagerVisibility call
		// inside update() does nothing; the call after setViewPager below is the one that sets the
		// indicator's visibility.
		update();

		pageIndicator = view.findViewById(R.id.pageIndicator);
		Theme theme = getTheme();
		pageIndicator.setSnap(true);
		pageIndicator.setFillColor(theme.getColor("pageIndicator"));
		pageIndicator.setStrokeColor(theme.getColor("pageIndicator"));
		pageIndicator.setViewPager(pager);
		updatePagerVisibility();

		return addHeaderAndFooter(contentView);
	}

	private void update() {
		if (getConfiguration() != null) {
			JSONObject layout = getLayoutConfiguration();
			// Spacing is given in dp in the configuration and converted to pixels; a missing value
			// gives 0, which means no margins.
			spacing = UI.dpToPx(getActivity(), layout.optDouble("spacing", 0));
			pager.setPageMargin(spacing);

			if (layout.has("cell")) {
				try {
					cell = layout.getString("cell");
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse layout.");
				}
			}

			// The new adapter reloads rows and columns, so the visibility check below sees the
			// current grid size.
			GridPageAdapter adapter = new GridPageAdapter();
			pager.setAdapter(adapter);
			// The saved page is applied only if it still exists: a saved page 3 with only 2 pages
			// now is ignored.
			if (lastSelection != -1 && adapter.getCount() > lastSelection) {
				pager.setCurrentItem(lastSelection);
			}
			updatePagerVisibility();
		} else {
			// Without configuration the adapter has no items and reports zero pages.
			pager.setAdapter(new GridPageAdapter());
		}
	}

	private void updatePagerVisibility() {
		if (pageIndicator != null) {
			ContentList contentList = getContentList();
			// Example: 5 items in a 2 by 2 grid exceed the 4 cells of one page, so the indicator
			// shows; with 4 items it is hidden.
			if (contentList != null && contentList.size() > (rows * columns)) {
				pageIndicator.setVisibility(View.VISIBLE);
			} else {
				pageIndicator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds an Action from the detailaction, detailparameter and detailconfirm settings resolved
	 * against the tapped item, adds the item's bound title and hands it to the activity; without
	 * configuration nothing happens.
	 */
	private void onCLick(ContentBinder binder, Content item) {
		JSONObject configuration = getConfiguration();
		if (configuration != null) {
			new Action.Builder()
				.setAction(getActivity(), configuration.optString("detailaction"), item)
				.setParameter(getActivity(), configuration.optString("detailparameter"), item)
				.setConfirm(getActivity(), configuration.optString("detailconfirm"), item)
				.setSelection(item)
				.setTitle(binder.valueForView(getActivity(), "title", item))
				.buildAndHandle(getActivity());
		}
	}

	@Override
	public void onGroupChanged(String group) {
		super.onGroupChanged(group);
		// Rebuilds the adapter so the pages reflect the new group's content.
		update();
	}

	public static class Creator implements ViewCreator {
		@Override
		public GridPagerFragment create(Action action) {
			return prepareFragment(new GridPagerFragment(), action);
		}

		@Override
		public ViewAffinity defaultAffinity() {
			return ViewAffinity.DETAIL;
		}
	}

	/**
	 * Lays out each page as nested LinearLayouts: a vertical page of equal-height rows, with each
	 * row split into equal-width cells.
	 */
	private class GridPageAdapter extends PagerAdapter {
		private ContentBinder binder;
		private ContentList items;
		/**
		 * When true, cells past the last item are left out instead of replaced by spacers.
		 */
		private boolean fill;

		public GridPageAdapter() {
			fill = true;
			items = null;
			JSONObject configuration = getConfiguration();
			if (configuration != null) {
				items = getContentList();
				if (items != null) {
					try {
						// A missing or invalid itembindings array clears items, so getCount
						// returns 0; the grid size then keeps its previous values.
						binder = new ContentBinder(getConfiguration().getJSONArray("itembindings"));
						binder.setOriginAffinity(getOriginAffinity());
					} catch (JSONException e) {
						items = null;
						return;
					}
					try {
						JSONObject layout = configuration.getJSONObject("layout");
						// If rows or columns is missing, both reset to 2, while fill keeps
						// whatever value was already read.
						fill = layout.optBoolean("fill", true);
						rows = layout.getInt("rows");
						columns = layout.getInt("columns");
					} catch (JSONException e) {
						rows = 2;
						columns = 2;
					}
				}
			}
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			LinearLayout page = new LinearLayout(getActivity());
			page.setOrientation(LinearLayout.VERTICAL);
			page.setLayoutParams(new ViewPager.LayoutParams());

			// Index of the first item on this page: in a 2 by 2 grid, page 1 starts at item 4.
			int itemIndex = (rows * position) * columns;
			for (int i = 0; i < rows; i++) {
				// In fill mode, rows past the last item are left out
				if (fill && items.size() - 1 < itemIndex) {
					continue;
				}

				LinearLayout row = new LinearLayout(getActivity());
				// Height 0 with weight 1 gives every row an equal share of the page height.
				LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
				row.setLayoutParams(rowLayout);
				page.addView(row);
				for (int j = 0; j < columns; j++) {
					View view = null;
					// itemIndex advances only when an item is placed, so the margin checks below
					// see whether any item remains after this cell.
					if (items.size() > itemIndex) {
						final Content item = items.get(itemIndex++);
						view = UIBuilderFactory.getInstance(getActivity()).createView(getActivity(), collection, cell, R.layout.page_card, binder, item, null);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								onCLick(binder, item);
							}
						});
					} else if (!fill){
						// Just a spacer
						view = new View(getActivity());
					}
					if (view != null) {
						// Width 0 with weight 1 splits the row evenly among its cells, spacers
						// included.
						LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
						// A right margin is added only when another item follows and the cell is
						// not in the last column; spacers never get one because no items remain
						// after them.
						if (spacing > 0 && items.size() > itemIndex && j < (columns - 1)) {
							cellLayout.rightMargin = spacing;
						}
						view.setLayoutParams(cellLayout);
						row.addView(view);
					}
				}

				// A bottom margin goes under a row only when more items follow and it is not the
				// last row.
				if (spacing > 0 && items.size() > itemIndex && i < (rows - 1)) {
					LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) row.getLayoutParams();
					rowParams.bottomMargin = spacing;
					row.setLayoutParams(rowParams);
				}
			}

			collection.addView(page);
			return page;
		}

		@Override
		public int getCount() {
			if (items == null) {
				return 0;  // No pages to display
			}

			// Pages round up: 5 items on 4-cell pages give 5 / 4 = 1 with remainder 1, so 2 pages,
			// while 8 items give exactly 2.
			int cells = rows * columns;
			int pages = items.size() / cells;
			if (items.size() % cells > 0) {
				pages++;
			}
			return pages;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// The page's drawables are released before the page view is removed from the pager.
			UI.unbindDrawables((View) view);
			System.gc();
			collection.removeView((View) view);
		}
	}
}
