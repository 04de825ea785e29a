/*
 * Defines how actions are dispatched by name: canHandle reports whether a name is supported,
 * supportedActions lists those names, and handle dispatches. Action.handle calls canHandle before
 * calling the Action overload.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Set;

public interface ActionHandler {

	boolean canHandle(Context context, String action);

	@Deprecated
	boolean handle(Context context, String action, Serializable parameter, Serializable content, String config, Bundle extra);

	@Deprecated
	boolean handle(Context context, String action, ViewAffinity affinity, Serializable parameter, Serializable content, String config, Bundle extra);

	boolean handle(Context context, Action action);

	Set<String> supportedActions();
}
