/*
 * Adds a search action to list fragments whose configuration holds a non-empty "searchkeys" array.
 * onCreate turns on the options menu when such keys exist. onCreateOptionsMenu then builds a
 * FilterViewContainer and hands it the list's adapter if that adapter is Filterable.
 * updateSearchView lets subclasses rebind the search view after swapping adapters.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.AbsListView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;

/**
 * Base class for the list fragment. The part of the list fragment that concerns
 * the search view is in this class.
 * 
 */
public class DynappBaseListFragment extends DynappBaseFragment {

	private FilterViewContainer filterViewContainer;

	protected Filterable getFilterable() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (hasSearchKeys()) {
			setHasOptionsMenu(true);
		}
	}

	@TargetApi(11)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Header/footer fragments get no search view, even though onCreate still enables their
		// options menu when search keys exist.
		if (!isHeaderFooter() && hasSearchKeys()) {
			filterViewContainer = new FilterViewContainer(menu, getActivity(), getTheme());
			AbsListView list = getAbsListView();
			if (list != null) {
				ListAdapter listAdapter = list.getAdapter();
				if (listAdapter instanceof Filterable) {
					filterViewContainer.updateSearchView((Filterable) listAdapter);
				}
			}
		}
	}

	protected void updateSearchView(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		// filterViewContainer stays null until onCreateOptionsMenu runs, so calls made before the
		// menu exists are ignored.
		if (listAdapter instanceof Filterable && filterViewContainer != null) {
			filterViewContainer.updateSearchView((Filterable) listAdapter);
		}
	}

	protected boolean hasSearchKeys() {
		boolean retValue = false;
		// A "searchkeys" value that is not an array, or is an empty array, counts as having no
		// search keys.
		if (getConfiguration() != null && getConfiguration().has("searchkeys")) {
			JSONArray searchKeys = getConfiguration().optJSONArray("searchkeys");
			if(searchKeys != null && searchKeys.length() > 0) {
				retValue = true;
			}
		}
		return retValue;
	}
	
	@Override
	public void onGroupChanged(String groupId) {
		super.onGroupChanged(groupId);
	}
	@Override
	protected boolean useParallaxLayout() {
		return true;
	}

}
