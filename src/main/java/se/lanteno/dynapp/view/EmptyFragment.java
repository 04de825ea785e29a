/*
 * Placeholder fragment using the detail background color, created from a "view-empty" action that
 * carries the given affinity.
 */
package se.lanteno.dynapp.view;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ViewAffinity;

/**
 * Filler fragment showing an empty view.
 * 
 */
public class EmptyFragment extends DynappBaseFragment {

	@Override
	protected String backgroundColorKey() {
		return "backgroundDetail";
	}

	public static final EmptyFragment newInstance(ViewAffinity affinity) {
		Action action = new Action.Builder().setAction("view-empty").setAffinity(affinity).build(null);
		return prepareFragment(new EmptyFragment(), action);
	}
}
