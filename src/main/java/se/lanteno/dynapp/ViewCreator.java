package se.lanteno.dynapp;

import android.support.v4.app.Fragment;

/**
 * Creator of Views for dynapp.
 *
 */
public interface ViewCreator {

	/**
	 * Create a {@linkplain Fragment} to display the given {@linkplain Action}
	 * 
	 * @param a
	 *            {@linkplain Action} to create view for.
	 * @return {@linkplain Fragment}
	 */
	public Fragment create(Action a);


   /**
    * Determines a suitable default position within the ui based on the characteristics of the
    * {@linkplain ViewCreator}.
    * 
    * @return the default {@linkplain ViewAffinity}
    */
	public ViewAffinity defaultAffinity();

}
