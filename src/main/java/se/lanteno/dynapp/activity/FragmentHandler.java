package se.lanteno.dynapp.activity;

import android.support.v4.app.Fragment;

/**
 * Intended to be implemented by the {@link Activity} that hosts a
 * {@link android.support.v4.app.Fragment}. When {@link #getFragment()}
 * returns a {@link Fragment}, activities started by actions are started for
 * result from that fragment.
 * 
 */
public interface FragmentHandler {
	/**
	 * Return the current {@link Fragment}
	 * 
	 * @return the fragment
	 */
	public Fragment getFragment();
}
