/*
 * Passes Action objects through a static map under random UUID keys, so a short string can travel
 * where the object itself cannot. Entries are held weakly: once nothing else refers to an action,
 * get returns null for its key.
 */
package se.lanteno.dynapp;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

public class ActionHandover {
	public static final String HANDOVER_ACTION = "handoverAction";
	private final static ActionHandover instance = new ActionHandover();

	private final HashMap<String, WeakReference<Action>> actions;

	public ActionHandover() {
		actions = new HashMap<>();
	}

	public static String put(Action action) {
		String handover = UUID.randomUUID().toString();
		instance.actions.put(handover, new WeakReference<>(action));
		return handover;
	}

	public static Action get(String handover) {
		WeakReference<Action> reference = instance.actions.get(handover);
		return (reference != null)? reference.get() : null;
	}
}
