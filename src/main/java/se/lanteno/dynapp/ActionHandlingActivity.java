/*
 * Lets an activity decide whether to take an action and then handle it itself.
 */
package se.lanteno.dynapp;

public interface ActionHandlingActivity {

	boolean shouldHandleAction(Action action);
	boolean handleAction(Action action);

}
