/*
 * List variant of the configurable menu: shows menurow rows in the listmenu layout and keeps every
 * color, font and tile-mode default of BaseMenuFragment. Its Creator builds instances from an
 * Action through the shared prepare step and defaults to the master affinity.
 */
package se.lanteno.dynapp.menu;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.view.DynappBaseFragment;

public class ListMenuFragment extends BaseMenuFragment {

	@Override
	protected int getCellLayout() {
		return R.layout.menurow;
	}

	@Override
	protected int getMenuLayout() {
		return R.layout.listmenu;
	}
    
    public static class Creator implements ViewCreator {
        @Override
        public ListMenuFragment create(Action action) {
            ListMenuFragment fragment = new ListMenuFragment();
            return DynappBaseFragment.prepareFragment(fragment, action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.MASTER;
        }
    }

}
