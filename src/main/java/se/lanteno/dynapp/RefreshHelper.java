/*
 * Drives a user-requested data refresh behind a progress dialog. A scope of "all" starts a full
 * sync check and any other scope starts a quick update for those resources; both report back
 * through refresh(status, scope), which hides the dialog and shows a toast on failure.
 */
package se.lanteno.dynapp;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.dialog.ProgressDialogFragment;

public class RefreshHelper implements DataChangeListener
{
	private static final String REFRESH_DIALOG = "refreshDialog";
	private final FragmentActivity fragmentActivity;
	private String scope;
	private static final String TAG = RefreshHelper.class.getSimpleName();

	public RefreshHelper(FragmentActivity activity, String refreshJSON)
	{
		fragmentActivity = activity;
		// For example {"data-item":"news"} gives scope "news", null gives "all", and a string that
		// isn't such JSON or lacks data-item is used as the scope itself.
		try
		{
			if (refreshJSON != null)
			{
				scope = new JSONObject(refreshJSON).getString("data-item");
			}
			else
			{
				scope = "all";
			}
		}
		catch (JSONException e)
		{
			scope = refreshJSON;
		}
	}

	public void refresh()
	{
		if ("all".equals(scope))
		{
			showDialog();
			SyncStart.checkNow(fragmentActivity, this);
		}
		else
		{
			showDialog();
			Intent quickupdate = QuickUpdate.intent(fragmentActivity, scope, this);
			fragmentActivity.startService(quickupdate);
		}
	}

	protected void showDialog()
	{
		ProgressDialogFragment dialog = ProgressDialogFragment.newInstance("Loading...");
		dialog.show(fragmentActivity.getSupportFragmentManager(), REFRESH_DIALOG);
	}
	
	protected void hideDialog()
	{
		// The dialog is found by the same tag that showDialog used.
		Fragment dialogFragment = fragmentActivity.getSupportFragmentManager().findFragmentByTag(REFRESH_DIALOG);
		if(dialogFragment != null)
		{
			if(dialogFragment instanceof DialogFragment)
			{
				((DialogFragment)dialogFragment).getDialog().dismiss();
			}
		}
	}

	@Override
	public void refresh(int status, String scope)
	{
		// STATUS_CURRENT and STATUS_REFRESH both count as success; any other status, including
		// STATUS_FAILURE, shows the failure toast.
		switch (status)
		{
		case QuickUpdate.STATUS_CURRENT:
		case QuickUpdate.STATUS_REFRESH:
			Log.d(TAG, "Refresh completed.");
			hideDialog();
			break;
		default:
			hideDialog();
			Log.d(TAG, "Refresh failed");
			Toast.makeText(fragmentActivity, "Failed to refresh", Toast.LENGTH_LONG).show();
			break;
		}
	}
}
