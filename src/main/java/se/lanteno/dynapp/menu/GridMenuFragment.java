/*
 * Grid variant of the configurable menu: shows menucell cells in the gridmenu layout with
 * grid-specific color and font keys and the TILE background mode, so each cell gets a plain
 * selectable background rather than one sized to a row height. Its Creator builds instances from
 * an Action and places them in the master affinity by default.
 */
package se.lanteno.dynapp.menu;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.view.DynappBaseFragment;

public class GridMenuFragment extends BaseMenuFragment {

	@Override
	protected int getCellLayout() {
		return R.layout.menucell;
	}

	@Override
	protected int getMenuLayout() {
		return R.layout.gridmenu;
	}
	@Override
	protected String getTitleColorKey() {
		return "gridTitle";
	}
	
	@Override
	protected String getSubtitleColorKey() {
		return "gridSubtitle";
	}
	
	@Override
	protected String getBackgroundColorKey() {
		return "gridBackground";
	}
	
	@Override
	protected String getTileMode() {
		return MenuItemAdapter.TILE;
	}
	
	@Override
	protected String getTitleFont() {
		return "gridTitle";
	}
	
	@Override
	protected String getSubtitleFont() {
		return "gridSubtitle";
	}
    
    public static class Creator implements ViewCreator {
        @Override
        public GridMenuFragment create(Action action) {
            // The fragment is created empty and then configured from the action by the shared base
            // helper.
            GridMenuFragment fragment = new GridMenuFragment();
            return DynappBaseFragment.prepareFragment(fragment, action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.MASTER;
        }
    }

}
