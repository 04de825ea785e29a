package se.lanteno.dynapp.view;

import se.lanteno.dynapp.ViewAffinity;

/**
 * Indicates that a fragment should receive information about where it is been launched from.
 */
public interface OriginAware {
	/**
	 * Called with the affinity of the view this fragment was launched from.
	 */
	void setOriginAffinity(ViewAffinity affinity);
}
