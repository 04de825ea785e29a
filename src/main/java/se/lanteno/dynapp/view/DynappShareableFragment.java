/*
 * Adds a share item to the options menu unless the fragment is a header/footer or sharing is
 * turned off. Each time the menu is built, updateShareIntent is called, and subclasses pass their
 * intent to setShareIntent. Choosing the item starts that intent, or defers to the superclass
 * while none is set.
 */
package se.lanteno.dynapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import se.lanteno.dynapp.R;

public abstract class DynappShareableFragment extends DynappBaseFragment {

	private Intent shareIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isHeaderFooter() && isShareEnabled()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!isHeaderFooter() && isShareEnabled()) {
			getActivity().getMenuInflater().inflate(R.menu.share, menu);
			updateShareIntent();
		}
	}

	/**
	 * Runs right after the share menu is inflated; implementations provide the intent through
	 * setShareIntent.
	 */
	protected abstract void updateShareIntent();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		if (item.getItemId() == R.id.menu_item_share && shareIntent != null) {
			startActivity(shareIntent);
			retValue = true;
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	protected void setShareIntent(Intent shareIntent) {
		// Wrapped in a chooser titled from share_with, so the user picks the receiving app on each
		// share.
		this.shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_with));
	}

	protected boolean isShareEnabled() {
		return true;
	}

}
