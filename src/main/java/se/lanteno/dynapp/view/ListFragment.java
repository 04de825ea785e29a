/*
 * Shows a configured content list in a ListView with a sticky section header that follows
 * scrolling. onCreateView inflates the list layout, themes the empty view, registers the
 * unread-count and cell-layout handlers and then calls reloadContent. reloadContent builds a fresh
 * ListListAdapter, optionally wraps it with an animation adapter, restores the previous scroll
 * state and re-registers the cells and unread items the new content uses. Unread, cell-layout and
 * group changes all lead back to reloadContent or to a plain notifyDataSetChanged, and a reload
 * requested while detached is deferred to onResume. onScroll reads the adapter's view types,
 * treating type 0 as a section header row, to pick the sticky header's title and vertical offset.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FilterableListAdapterWrapper;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.UnreadCountHandler;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.cell.dynamic.CellLayoutChangedHandler;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.content.NoValueException;
import se.lanteno.dynapp.parallax.ParallaxListView;
import se.lanteno.dynapp.util.ConfigUtil;
import se.lanteno.dynapp.util.UIUtil;

public class ListFragment extends DynappBaseListFragment implements CellLayoutChangedHandler.OnCellLayoutChangedListener,
		AbsListView.OnScrollListener {

	private static final String TAG = ListFragment.class.getSimpleName();

	public static final String LIST_STATE = "listState";

	/**
	 * Both callbacks go through the same reload, so read/unread changes and count changes are
	 * handled identically.
	 */
	private UnreadCountHandler unreadCountHandler  = new UnreadCountHandler() {

		@Override
		public void countChanged(Set<String> set) {
			reload();
		}

		@Override
		public void itemStateChanged(String id) {
			reload();
		}

		/**
		 * Handle a change to the read/unread items
		 */
		private void reload() {
			// Prefer refreshing the existing adapter over rebuilding the whole list
			ListAdapter adapter = getAbsListView().getAdapter();
			// notifyDataSetChanged rebinds the rows in place and keeps the adapter; any adapter
			// that is not a BaseAdapter is rebuilt through reloadContent instead.
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			} else {
				reloadContent();
			}
		}
	};

	/**
	 * Created in onCreate with this fragment as listener; reloadContent feeds it every cell name
	 * the current layout may use, and a change leads to onCellLayoutChanged.
	 */
	private CellLayoutChangedHandler cellLayoutChangedHandler;

	private ListView list;

	private TextView emptyView;

	/**
	 * Set when reloadContent runs without an activity; onResume then performs the deferred reload
	 * and clears the flag.
	 */
	private boolean needsReload;

	/**
	 * Selection of the originating action, used by getContentList only when the base class returns
	 * no content list.
	 */
	private JSONObject selection;

	/**
	 * createHeader may swap this for a view built by the adapter, so the reference is not fixed
	 * after onCreateView.
	 */
	private TextView stickyHeader;

	@Override
	public void onCellLayoutChanged() {
		reloadContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both fields are read by reloadContent, which onCreateView calls, so they must be set
		// here first.
		selection = getDynappAction().getSelectionAsJSONObject();
		cellLayoutChangedHandler = new CellLayoutChangedHandler(getActivity(), this);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the register calls in onCreateView, so each created view has its own
		// registration.
		unreadCountHandler.unregister(getActivity());
		cellLayoutChangedHandler.unregister();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View created = super.onCreateView(inflater, container, savedInstanceState);
		View listView = inflater.inflate(R.layout.list,
				(ViewGroup) created.findViewById(R.id.content), true);
		stickyHeader = (TextView) listView.findViewById(R.id.stickyheader);
		// The views must be looked up before reloadContent, which writes to list and emptyView.
		list = (ListView) listView.findViewById(android.R.id.list);
		emptyView = (TextView) listView.findViewById(android.R.id.empty);
		list.setOnScrollListener(this);

		theme(listView);

		unreadCountHandler.register(getActivity());
		cellLayoutChangedHandler.register();

		reloadContent();

		return addHeaderAndFooter(created);
	}

	private void theme(View created) {
		ThemeHelper themeHelper = new ThemeHelper(getActivity(), getTheme(), created);

		themeHelper.themeTextView(android.R.id.empty, "emptyMessage");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsReload) {
			reloadContent();
			needsReload = false;
		}
	}

	private void reloadContent() {
		// Without an activity there is no context to build the adapter, so only the flag is set.
		if (getActivity() == null) {
			needsReload = true;
		} else {
			if (getConfiguration() != null) {
				emptyView.setText(ValueResolver.getValue(getActivity(), getConfiguration().optString("emptymessage"), getContentObject()));
				list.setEmptyView(emptyView);
			}
			JSONObject layout = getLayoutConfiguration();
			// The scroll state is saved before the adapter is replaced and restored after the new
			// one is set, so a reload keeps the visible position.
			Parcelable state = list.onSaveInstanceState();
			ContentList content = getContentList();

			// Cells of all three layout roles are registered, so a change to any of them triggers
			// onCellLayoutChanged.
			cellLayoutChangedHandler.addAllCells(ConfigUtil.getAllUsedCells(getActivity(), content, layout, "cell"));
			cellLayoutChangedHandler.addAllCells(ConfigUtil.getAllUsedCells(getActivity(), content, layout, "cellalternate"));
			cellLayoutChangedHandler.addAllCells(ConfigUtil.getAllUsedCells(getActivity(), content, layout, "badgecell"));
			
			ListListAdapter adapter = new ListListAdapter(getActivity(), getConfiguration(), content, getOriginAffinity());
			ListAdapter fadapter = UIUtil.addAnimation(adapter,
					getConfigString("animation"), list);
			// When the animation returns a different adapter that is not Filterable, it is wrapped
			// together with the base adapter so the list still holds a Filterable adapter when
			// updateSearchView runs.
			if (fadapter != adapter && !(fadapter instanceof Filterable)) {
				fadapter = new FilterableListAdapterWrapper(fadapter, adapter);
			}
			list.setAdapter(fadapter);
			updateSearchView(list);

			updateUnreadCountItems(content);

			// The unwrapped adapter handles clicks; it reads items through
			// parent.getItemAtPosition, so wrapping does not change which item is used.
			list.setOnItemClickListener(adapter);
			list.setOnItemLongClickListener(adapter);
			list.onRestoreInstanceState(state);

			int boundaryMarkerPosition = adapter.getBoundaryMarkerPosition();
			// -1 means no boundary marker; otherwise the list jumps to the marker, overriding the
			// restored scroll position.
			if (boundaryMarkerPosition != -1) {
				UI.scrollToPosition(list, boundaryMarkerPosition);
			}

			configureTableSeparators(list);
		}
	}

	private void updateUnreadCountItems(ContentList content) {
		// Clearing first means unread tracking covers only the current content, not items of
		// earlier reloads.
		unreadCountHandler.clear();
		unreadCountHandler.addContentList(getActivity(), getConfiguration(), content);
	}

	/**
	 * Use content and fallback to selection if no content exists
	 */
	@Override
	public ContentList getContentList() {
		// With no content from the base class, the selection's objects under the item content key
		// are used; a missing key yields null.
		ContentList list = super.getContentList();
		if (list == null) {
			if (selection == null) {
				return null;
			}
			JSONContent selectionContent = new JSONContent(selection);
			try {
				list = selectionContent.getObjects(this.getItemContentKey());
			} catch (NoValueException e) {
				Log.w(TAG, "Could not find values", e);
				return null;
			}
		}
		return list;
	}

	@Override
	public void onGroupChanged(String group) {
		super.onGroupChanged(group);
		reloadContent();
	}

	public static class Creator implements ViewCreator {

		@Override
		public ListFragment create(Action action) {
			return DynappBaseFragment.prepareFragment(new ListFragment(), action);
		}

		@Override
		public ViewAffinity defaultAffinity() {
			return ViewAffinity.MASTER;
		}

	}

	@Override
	protected AbsListView getAbsListView() {
		return list;
	}

	/**
	 * Walks backward from position, including position itself, and returns the first String item
	 * of view type 0; "" means no header above, which onScroll treats as hide.
	 */
	private String getPreviousSectionHeaderText(final ListListAdapter adapter, int position) {
		for (int i = position; i >= 0; i--) {
			int currentViewType = adapter.getItemViewType(i);
			String text = null;
			if (currentViewType == 0) {
				Object rawItem = adapter.getItem(i);
				if (rawItem instanceof String) {
					text = (String) rawItem;
					return text;
				}
			}
		}
		return "";
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// Don't care
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The sticky header logic runs only when the list's adapter is the ListListAdapter itself;
		// with a wrapping adapter the header is left as it is.
		if (list.getAdapter() instanceof ListListAdapter && totalItemCount == 0) {
			stickyHeader.setVisibility(View.GONE);
		} else if (list.getAdapter() instanceof ListListAdapter) {
			// diff becomes the header's translationY, starting from the parallax offset when the
			// list has one.
			int diff = 0;
			if (list instanceof ParallaxListView) {
				diff = ((ParallaxListView)list).getOffset();
			}
			String title = "";
			ListListAdapter adapter = (ListListAdapter) list.getAdapter();
			int currentViewType = adapter.getItemViewType(firstVisibleItem);
			int nextViewType = -1;
			// The next row's type is read only when a second child exists, there is a following
			// item, and that child's top is within its own height of the list top; for a 48px row,
			// a top of 40 qualifies and 60 does not.
			if (list.getChildCount() > 1) {
				// Make sure there is a next item before looking up its view type
				if (adapter.getCount() > firstVisibleItem + 1) {
					View nextChildView = list.getChildAt(1);
					if (nextChildView.getTop() <= nextChildView.getMeasuredHeight()) {
						nextViewType = adapter.getItemViewType(firstVisibleItem + 1);
					}
				}
			}

			if (currentViewType == 0) {
				// The child index is firstVisibleItem minus the first visible position, so this is
				// the view of the header row now at the top.
				TextView headerView = (TextView) list.getChildAt(firstVisibleItem - list.getFirstVisiblePosition());
				if (stickyHeader.getVisibility() == View.GONE) {
					createHeader(adapter, headerView);
				}
				if (headerView != null) {
					title = headerView.getText().toString();
				}
			} else if (nextViewType == 0) {
				if (list.getChildCount() > 1) {
					View nextPotentialHeader = list.getChildAt(1);
					int measuredHeight = nextPotentialHeader.getMeasuredHeight();
					int top = nextPotentialHeader.getTop();
					// As the next header rises, top minus height turns negative and pushes the
					// sticky header up; with height 48 and top 30, diff gains -18.
					diff += top - measuredHeight;
					title = getPreviousSectionHeaderText(adapter, firstVisibleItem);
				}
			} else {
				title = getPreviousSectionHeaderText(adapter, firstVisibleItem);
			}

			// An empty title hides the sticky header instead of showing blank text.
			if (title != null && !"".equals(title)) {
				stickyHeader.setText(title);
				stickyHeader.setTranslationY(diff);
			} else {
				stickyHeader.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Replaces the sticky header with a section header built by the adapter, at the same index in
	 * the same parent, so it looks like the list's own headers.
	 */
	private void createHeader(ListListAdapter adapter, TextView headerView) {
		if (headerView != null) {
			ViewGroup viewGroup = (ViewGroup) stickyHeader.getParent();
			int indexOfStickyHeader = viewGroup.indexOfChild(stickyHeader);
			View newStickyHeader =
					adapter.createSectionHeader(null, viewGroup,
							LayoutInflater.from(getContext()), getTheme(), headerView.getText().toString());

			// Don't add the already present header
			if (stickyHeader != newStickyHeader) {
				viewGroup.removeView(stickyHeader);
				stickyHeader = (TextView) newStickyHeader;
				viewGroup.addView(stickyHeader, indexOfStickyHeader);
			}
		}
	}
}
