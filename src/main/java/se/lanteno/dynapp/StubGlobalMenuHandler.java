/*
 * GlobalMenuHandler that does nothing: it adds no menu, never asks for a menu update and handles
 * no item, returning false from every method.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

public class StubGlobalMenuHandler implements GlobalMenuHandler
{

	@Override
	public boolean onCreateOptionsMenu(Activity activity, Menu menu)
	{
		// Do nothing
		return false;
	}
	
	@Override
	public boolean shouldUpdateMenu(Activity activity)
	{
		// Do nothing
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(Activity activity, MenuItem item)
	{
		// Do nothing
		return false;
	}
}
