/*
 * Sends each Action to the handler registered for its action name. The constructor creates every
 * handler and registers it under each name it reports, filling one map that canHandle,
 * handleAction and supportedActions all read. handle(Context, Action) checks the name, records the
 * action with StatsRegister, closes an open drawer when the context is a DrawerHandler, and then
 * calls the matching handler. The overloads that take raw values build an Action with
 * Action.Builder and end in that same method. Every path returns false and logs a warning when no
 * handler takes the action.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.action.AddCalendarEventActionHandler;
import se.lanteno.dynapp.action.BackActionHandler;
import se.lanteno.dynapp.action.BackendRequestActionHandler;
import se.lanteno.dynapp.action.ContentProviderPokeActionHandler;
import se.lanteno.dynapp.action.DeleteLocalContentActionHandler;
import se.lanteno.dynapp.action.DirectionsActionHandler;
import se.lanteno.dynapp.action.DismissDialogActionHandler;
import se.lanteno.dynapp.action.EmailActionHandler;
import se.lanteno.dynapp.action.HandleLinkActionHandler;
import se.lanteno.dynapp.action.LogActionHandler;
import se.lanteno.dynapp.action.MarkReadActionHandler;
import se.lanteno.dynapp.action.MarkUnreadActionHandler;
import se.lanteno.dynapp.action.MediaPlayerActionHandler;
import se.lanteno.dynapp.action.OpenAppActionHandler;
import se.lanteno.dynapp.action.OpenDocumentActionHandler;
import se.lanteno.dynapp.action.OpenLockActionHandler;
import se.lanteno.dynapp.action.OpenUrlActionHandler;
import se.lanteno.dynapp.action.OpenYoutubeActionHandler;
import se.lanteno.dynapp.action.PhoneActionHandler;
import se.lanteno.dynapp.action.PlayAudioActionHandler;
import se.lanteno.dynapp.action.RefreshDataItemsActionHandler;
import se.lanteno.dynapp.action.ResetUnreadCountActionHandler;
import se.lanteno.dynapp.action.ResetValuesActionHandler;
import se.lanteno.dynapp.action.RestartActionHandler;
import se.lanteno.dynapp.action.ReturnToViewActionHandler;
import se.lanteno.dynapp.action.SMSActionHandler;
import se.lanteno.dynapp.action.SequenceActionHandler;
import se.lanteno.dynapp.action.SetBadgeCountActionHandler;
import se.lanteno.dynapp.action.SetEnvironmentVariableActionHandler;
import se.lanteno.dynapp.action.SetLanguageActionHandler;
import se.lanteno.dynapp.action.ShareActionHandler;
import se.lanteno.dynapp.action.ShowDialogActionHandler;
import se.lanteno.dynapp.action.ToastActionHandler;
import se.lanteno.dynapp.action.UIBuilderActionHandler;
import se.lanteno.dynapp.action.UpdateLocalContentActionHandler;
import se.lanteno.dynapp.activity.DrawerHandler;
import se.lanteno.dynapp.component.ComponentActionHandler;
import se.lanteno.dynapp.statistics.StatsRegister;

public class DynappActionHandler implements ActionHandler {

	private static final String TAG = DynappActionHandler.class.getSimpleName();
	/**
	 * Maps each action name to its handler. A handler appears under every name it supports, and
	 * put replaces the handler for a name that was already registered.
	 */
	private final Map<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();

	/**
	 * Registration order matters: when two handlers list the same action name, the one registered
	 * later in this list keeps that name. Only the UI builder and component handlers are given the
	 * context.
	 */
	public DynappActionHandler(Context context) {
		register(new PhoneActionHandler());
		register(new SMSActionHandler());
		register(new EmailActionHandler());
		register(new OpenUrlActionHandler());
		register(new OpenDocumentActionHandler());
		register(new DirectionsActionHandler());
		register(new OpenYoutubeActionHandler());
		register(new OpenLockActionHandler());
		register(new PlayAudioActionHandler());
		register(new ReturnToViewActionHandler());
		register(new ToastActionHandler());
		register(new BackActionHandler());
		register(new ShowDialogActionHandler());
		register(new BackendRequestActionHandler());
		register(new SequenceActionHandler());
		register(new ResetValuesActionHandler());
		register(new ResetUnreadCountActionHandler());
		register(new RefreshDataItemsActionHandler());
		register(new ContentProviderPokeActionHandler());
		register(new RestartActionHandler());
		register(new DismissDialogActionHandler());
		register(new MediaPlayerActionHandler());
		register(new LogActionHandler());
		register(new UpdateLocalContentActionHandler());
		register(new DeleteLocalContentActionHandler());
		register(new SetLanguageActionHandler());
		register(new ShareActionHandler());
		register(new SetEnvironmentVariableActionHandler());
		register(new HandleLinkActionHandler());
		register(new OpenAppActionHandler());
		register(new MarkReadActionHandler());
		register(new MarkUnreadActionHandler());
		register(new SetBadgeCountActionHandler());
		register(new UIBuilderActionHandler(context));
		register(new ComponentActionHandler(context));
		register(new AddCalendarEventActionHandler());
	}

	/**
	 * Example: handler A supports "x", and later handler B supports "x" and "y". The map ends with
	 * x->B and y->B, and A can no longer be reached. A subclass constructor runs after this one,
	 * so its registrations replace these.
	 */
	protected void register(ActionHandler handler) {
		for (String action : handler.supportedActions()) {
			handlers.put(action, handler);
		}
	}

	/**
	 * Looks up the handler without calling canHandle. handle calls canHandle first and rules out a
	 * null action, which this method would otherwise dereference through action.getAction().
	 */
	public boolean handleAction(Context context, Action action) {
		ActionHandler handler = handlers.get(action.getAction());

		if (handler != null) {
			return handler.handle(context, action);
		} else {
			return false;
		}
	}

	@Override
	public boolean canHandle(Context context, String action) {
		// A null name returns false at once. A registered handler can still refuse the action
		// through its own canHandle, so being in the map does not by itself mean the action is
		// accepted.
		if (action != null) {
			ActionHandler actionHandler = handlers.get(action);
			if (actionHandler != null) {
				return actionHandler.canHandle(context, action);
			}
		}
		return false;
	}

	@Override
	public boolean handle(Context context, Action action) {
		// Stats are recorded and the drawer is closed before dispatch, so an action that passes
		// canHandle is counted even when handleAction then returns false.
		if (action != null && canHandle(context, action.getAction())) {
			// Register for stats before further handling
			StatsRegister.getInstance(context).registerActionNow(action.getAction(), action.getParameter());

			if (context instanceof DrawerHandler) {
				((DrawerHandler) context).closeDrawerIfOpened();
			}
			if (handleAction(context, action)) {
				return true;
			} else {
				Log.w(TAG, "Unhandled action: " + action);
				return false;
			}
		} else {
			Log.w(TAG, "Can not handle action: " + action);
			return false;
		}
	}

	@Override
	public Set<String> supportedActions() {
		// HashMap.keySet returns a view backed by the map, so removing a name from the returned
		// set also removes that handler mapping.
		return handlers.keySet();
	}

	public boolean handle(Context context, String action, Serializable parameter, Serializable content, String title) {
		// Passes a null extra Bundle.
		return handle(context, action, parameter, content, title, null);
	}

	@Override
	public boolean handle(Context context, String action, Serializable parameter, Serializable content, String title,
			Bundle extra) {
		// Uses ViewAffinity.DEFAULT when no affinity is given.
		return handle(context, action, ViewAffinity.DEFAULT, parameter, content, title, extra);
	}

	@Override
	public boolean handle(Context context, String action, ViewAffinity affinity, Serializable parameter,
			Serializable content, String title, Bundle extra) {
		Action.Builder builder = new Action.Builder();
		// parameter and content are cast to String, so callers must pass Strings or null. Any
		// other Serializable type throws ClassCastException here.
		Action nativeAction = builder.setAction(action).setAffinity(affinity).setParameter((String) parameter)
				.setContent((String) content).setTitle(title).setExtra(extra).build(context);
		return handle(context, nativeAction);
	}

}
