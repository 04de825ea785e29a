/*
 * Inflates the list search menu item and connects its SearchView to a Filterable adapter through a
 * SearchListener. The constructor and updateSearchView may run in either order. The listener is
 * attached whenever both the search view and a listener exist, and calling updateSearchView again
 * replaces it.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Filterable;
import android.widget.ImageView;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;

public class FilterViewContainer {

	private SearchView searchView = null;
	private SearchListener searchListener;
	
	@TargetApi(11)
	public FilterViewContainer(Menu menu, Activity activity, Theme theme) {
		activity.getMenuInflater().inflate(R.menu.list_search, menu);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		setSearchListener();

		// With a light tint, swap the search icon and darken the search plate
		int color = theme.getColor("tint");
		// Treats the tint as light when the RGB sum exceeds 384; for example, white (765) swaps
		// the icon and darkens the plate, while a color of 0 is skipped.
		if(color != 0 && Color.red(color) + Color.green(color) + Color.blue(color) > 128*3) {
			ImageView icon = (ImageView)searchView.findViewById(R.id.search_button);
			icon.setImageResource(R.drawable.ic_menu_search);
	
			searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.DKGRAY);
		}
	}
	
	private void setSearchListener() {
		// In the constructor no listener exists yet, so nothing is attached until updateSearchView
		// is called.
		if(searchListener != null) {
			String query = searchView.getQuery().toString();
			// Gives any query already typed to the new listener before attaching it.
			if(!TextUtils.isEmpty(query)) {
				searchListener.onQueryTextChange(query);
			}
			searchView.setOnQueryTextListener(searchListener);
			searchView.setOnCloseListener(searchListener);			
		}
	}
	
	public void updateSearchView(Filterable adapter) {
		searchListener = new SearchListener(adapter);
		if(searchView != null) {
			setSearchListener();
		}
	}
}
