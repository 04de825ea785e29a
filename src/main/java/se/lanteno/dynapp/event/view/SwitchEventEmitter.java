/*
 * Publishes a switch's on/off state as "true" or "false" on the scene event bus under
 * "event:view/<tag>/toggled". It publishes once when start is called and again on every change
 * until stop removes the listener. Events go out only when the view's context is an
 * EventBusProvider and its tag is a String.
 */
package se.lanteno.dynapp.event.view;

import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.ViewEventEmitter;

public class SwitchEventEmitter extends ViewEventEmitter implements CompoundButton.OnCheckedChangeListener {

	private SwitchCompat view;

	public SwitchEventEmitter(SwitchCompat view, int id) {
		super(id);
		this.view = view;
	}

	@Override
	public void start() {
		view.setOnCheckedChangeListener(this);
		// Sends the initial state so subscribers have a value before any toggle happens.
		publishEvent(view.isChecked());
	}

	@Override
	public void stop() {
		view.setOnCheckedChangeListener(null);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean toggled) {
		publishEvent(toggled);
	}

	private void publishEvent(boolean toggled) {
		if (view.getContext() instanceof EventBusProvider && view.getTag() instanceof String) {
			String tag = (String) view.getTag();
			String topic = "event:view/" + tag + "/toggled";
			Event event = new Event(Scope.SCENE, topic, String.valueOf(toggled), true, getId());
			((EventBusProvider) view.getContext()).getEventBus().publish(event);
		}
	}
}
