/*
 * Feeds SearchView query text to a Filterable's filter on every change and on submit, and filters
 * with null when the view closes.
 */
package se.lanteno.dynapp.view;

import android.support.v7.widget.SearchView;
import android.widget.Filterable;

public class SearchListener implements SearchView.OnQueryTextListener,
		SearchView.OnCloseListener {
	private Filterable filterable;

	/**
	 * Instantiates a new search listener.
	 * 
	 * @param filterable
	 *            the filterable to filter
	 */
	public SearchListener(Filterable filterable) {
		this.filterable = filterable;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (filterable != null) {
			filterable.getFilter().filter(query);
			// Reports the submit as handled only when there is a filterable to apply it to.
			return true;
		}

		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (filterable != null) {
			filterable.getFilter().filter(newText);
			return true;
		}

		return false;
	}

	@Override
	public boolean onClose() {
		if (filterable != null) {
			filterable.getFilter().filter(null);
		}

		// Returning false lets SearchView carry out its default close handling after the filter is
		// reset.
		return false;
	}
}
