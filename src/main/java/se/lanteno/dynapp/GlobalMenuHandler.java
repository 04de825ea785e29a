package se.lanteno.dynapp;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Lets UI components add an option menu or make changes to an existing option menu.
 */
public interface GlobalMenuHandler {
    /**
     * Called when the default action bar in the specified activity is created.
     *
     * @param activity  The activity containing the action bar.
     * @param menu  The menu from the action bar.
     * @return  Whether or not the menu could be changed.
     */
    boolean onCreateOptionsMenu(Activity activity, Menu menu);

    /**
     * When an item in the action bar in the specified activity is pressed.
     *
     * @param activity  The activity containing the action bar.
     * @param item  The action items.
     * @return  Whether or not the action could be carried out.
     */
    boolean onOptionsItemSelected(Activity activity, MenuItem item);

    /**
     * Decides if the menu should be updated in a way that the defined menu items is shown.
     *
     * @param activity  The activity containing the action bar.
     * @return  should the menu be updated.
     */
    boolean shouldUpdateMenu(Activity activity);
}
