/*
 * Adds options-menu entries built from a configuration and routes their selections back to the
 * matching MenuItem. The constructor resolves the "menu" key either as an inline JSON array or as
 * the name of a data item holding one, parses it, then adds one Android menu item per entry with
 * its icon and the show-as-action-if-room flag. menuItems and dynappMenuItems are filled in the
 * same order, so an index into one selects the matching entry in the other. When the configuration
 * is null or cannot be resolved, no items are added and handleItemAction returns false.
 */
package se.lanteno.dynapp.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.ViewAffinity;

/**
 * Handler implementation for rendering and event handling of options menu items
 *
 */
public class MenuItemHandler {

	private static final String TAG = MenuItemHandler.class.getSimpleName();
	private Context context;
	private List<MenuItem> dynappMenuItems;
	private List<android.view.MenuItem> menuItems;	
	
	public MenuItemHandler(Context context, JSONObject configuration, Menu menu, DataProvider dataProvider) {
		this.context = context;
		if (configuration != null) {
			JSONArray items = resolveConfiguration(configuration, dataProvider);
			if (items != null) {
				dynappMenuItems = MenuItem.parse(context, items);
				setupMenuItems(menu, dataProvider);
			} else {
				Log.e(TAG, "Could not resolve options menu from configuration" + configuration);
			}
		}
	}
	
	/**
	 * getJSONArray throws when "menu" is missing or not an array, and the value is then treated as
	 * a data item name. Any failure there, such as a missing data item or invalid JSON, gives
	 * null.
	 */
	private JSONArray resolveConfiguration(JSONObject configuration, DataProvider dataProvider) {
		JSONArray jsonArray;
		try {
			// Inline menu info
			jsonArray = configuration.getJSONArray("menu");
		} catch (JSONException ex) {
			// Get menu from dataprovider
			try {
				String menuDataItem = configuration.optString("menu");
				jsonArray = new JSONArray(dataProvider.getString(menuDataItem));				
			} catch (Exception ex2) {
				jsonArray = null;
				
			}
		}
		return jsonArray;
	}
	
	private void setupMenuItems (Menu menu, DataProvider dataProvider) {
		menuItems = new ArrayList<android.view.MenuItem>();
		for (MenuItem item : dynappMenuItems) {
			// An entry whose icon cannot be loaded is still added, just without an icon.
			android.view.MenuItem menuItem = menu.add(item.getTitle());
			try {
				InputStream stream = dataProvider.getInputStream(item.getIcon());
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				menuItem.setIcon(new BitmapDrawable(context.getResources(), bitmap));
			} catch (IOException ex) {
				Log.d(TAG, "Could not load image: " + item.getIcon(),ex);
			}
			MenuItemCompat.setShowAsAction(menuItem, android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItems.add(menuItem);
		}
	}
	
	public boolean handleItemAction(android.view.MenuItem item, ViewAffinity origin) {
		boolean handle;
		if (menuItems != null) {
			// Both lists were appended in the same loop, so the position of the selected Android
			// item is also the position of its MenuItem.
			int index = menuItems.indexOf(item);
			// Items not created by this handler are left unhandled
			if (index < 0) {
				return false;
			}
			MenuItem menuItem = dynappMenuItems.get(index);
			handle = menuItem.handle(context, origin);
		} else {
			handle = false;
		}
		return handle;
	}
}
