/*
 * Lets a component expose the Toolbar that serves as its action bar.
 */
package se.lanteno.dynapp;

import android.support.v7.widget.Toolbar;

public interface ActionBarProvider {

	Toolbar getActionBarToolbar();

}
