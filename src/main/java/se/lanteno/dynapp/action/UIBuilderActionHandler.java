package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlingActivity;
import se.lanteno.dynapp.ActionHandover;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.UIBuilder;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.activity.FragmentHandler;
import se.lanteno.dynapp.backend.CacheUpdateBroadcast;
import se.lanteno.dynapp.helper.ActivityHelper;
import se.lanteno.dynapp.view.DynappBaseFragment;

/**
 * An {@link ActionHandler} that handles view related actions such as
 * starting activities.
 * 
 */
public class UIBuilderActionHandler extends BaseActionHandler {
	private static final String TAG = UIBuilderActionHandler.class
			.getSimpleName();
	public static final String DIALOG = "dialog";

	private final UIBuilder uiBuilder;

	/**
	 * Creates a new {@link UIBuilderActionHandler} with the given context.
	 * 
	 * @param context
	 *            context to use when getting the {@link UIBuilder} instance.
	 */
	public UIBuilderActionHandler(final Context context) {
		this.uiBuilder = UIBuilderFactory.getInstance(context);
	}

	@Override
	protected boolean checkedHandle(final Context context, final Action action) {
		final boolean handled;
		// Dialog actions are always reported as handled, even when the context is not a
		// FragmentActivity and nothing is shown.
		if (UIBuilderFactory.getInstance(context).isDialog(action)) {
			if (context instanceof FragmentActivity) {
				final FragmentActivity fragmentActivity = ((FragmentActivity) context);
				// DialogFragment.show() will take care of adding the fragment
				// in a transaction. We also want to remove any currently
				// showing dialog, so make sure the thing we add to the
				// transaction is removed by giving it a tag.
				final FragmentTransaction ft = fragmentActivity
						.getSupportFragmentManager().beginTransaction();
				// Any fragment already shown under the DIALOG tag is removed in the same
				// transaction, so at most one such dialog is visible at a time.
				final Fragment prev = fragmentActivity
						.getSupportFragmentManager().findFragmentByTag(DIALOG);
				if (prev != null) {
					ft.remove(prev);
				}

				// The transaction goes on the back stack, so Back dismisses the new dialog and
				// restores the removed one.
				ft.addToBackStack(null);

				// Create and show the dialog.
				final DialogFragment newFragment = UIBuilderFactory
						.getInstance(context).createDialogFragment(action);
				// A null dialog fragment leaves the transaction uncommitted, so the previous
				// dialog stays up.
				if (newFragment != null) {
					newFragment.show(ft, DIALOG);
				}
			}
			handled = true;
		} else {
			if (context instanceof ActionHandlingActivity) {
				final ActionHandlingActivity actionHandlingActivity = (ActionHandlingActivity) context;
				// A hosting activity that claims the action handles it directly, and its result is
				// returned instead of starting a new activity.
				if (actionHandlingActivity.shouldHandleAction(action)) {
					return actionHandlingActivity.handleAction(action);
				}
			}

			final Intent intent = ActivityHelper.createActivityIntent(context);

			// Large actions are passed through ActionHandover and only a key travels in the
			// intent, which keeps the extras small.
			if (action.isLarge()) {
				intent.putExtra("handoverAction",
						ActionHandover.put(action));
			} else {
				intent.putExtra("fullAction", action);
			}
			// The extras class loader is set so the receiving side can unparcel the Action class
			// from the intent.
			intent.setExtrasClassLoader(context.getClassLoader());
			final Fragment fragment;
			// Starting from the fragment routes the result back to it with RETURN_REQUEST_CODE, so
			// the next action in a set can run.
			if (context instanceof FragmentHandler
					&& (fragment = ((FragmentHandler) context).getFragment()) != null) {
				// Cache update broadcasts are registered before the activity starts, so the
				// fragment can receive updates for the action's cache UUID.
				if (fragment instanceof DynappBaseFragment
						&& action.getCacheUpdates()) {
					CacheUpdateBroadcast.register(context,
							(DynappBaseFragment) fragment,
							action.getCacheUUID());
				}
				Log.d(TAG, "Starting activity: " + action);
				fragment.startActivityForResult(intent,
						UIBuilderActionHandler.RETURN_REQUEST_CODE);
			} else if (context instanceof Activity) {
				// from activity, no parent means start from this context
				context.startActivity(intent);
			} else if (context.getApplicationContext() instanceof DynappApplication) {
				// context is no Activity, try to start this activity from the
				// current activity
				final DynappApplication dynappApplication = (DynappApplication) context
						.getApplicationContext();
				final Activity activity;
				// When there is no current activity, nothing is started, yet the action is still
				// reported as handled.
				if ((activity = dynappApplication.getCurrentActivity()) != null) {
					activity.startActivity(intent);
				}
			}
			handled = true;
		}

		return handled;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Gets the views the {@link UIBuilder} supports.
	 * </p>
	 */
	@Override
	public Set<String> supportedActions() {
		return uiBuilder.supportedViews();
	}

	/**
	 * Request code used to trigger return from an activity where
	 * <code>onActivityResult(int, int, Intent)</code> should execute the next
	 * action in a set of actions.
	 */
	public static final int RETURN_REQUEST_CODE = 8363;

}
