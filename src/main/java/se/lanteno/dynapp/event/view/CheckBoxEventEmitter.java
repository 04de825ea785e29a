/*
 * Publishes a checkbox's checked state on the scene event bus under the topic
 * "event:view/<tag>/checked", with the value "true" or "false". start registers the emitter as
 * change listener and publishes the current state at once. Each change then publishes again until
 * stop removes the listener. Nothing is sent unless the view's context is an EventBusProvider and
 * its tag is a String.
 */
package se.lanteno.dynapp.event.view;

import android.support.v7.widget.AppCompatCheckBox;
import android.widget.CompoundButton;

import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.ViewEventEmitter;

public class CheckBoxEventEmitter extends ViewEventEmitter implements CompoundButton.OnCheckedChangeListener {

	private AppCompatCheckBox view;

	public CheckBoxEventEmitter(AppCompatCheckBox view) {
		// Without an explicit id the emitter passes 0 as its sender id.
		super(0);
		this.view = view;
	}

	public CheckBoxEventEmitter(AppCompatCheckBox view, int id) {
		super(id);
		this.view = view;
	}

	@Override
	public void start() {
		view.setOnCheckedChangeListener(this);
		publishEvent(view.isChecked());//Always send the value even if no event is received.
	}

	@Override
	public void stop() {
		view.setOnCheckedChangeListener(null);
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
		publishEvent(checked);
	}

	private void publishEvent(boolean checked) {
		if (view.getContext() instanceof EventBusProvider && view.getTag() instanceof String) {
			String tag = (String) view.getTag();
			String topic = "event:view/" + tag + "/checked";
			// The boolean is sent as text, so a checked box publishes "true".
			Event event = new Event(Scope.SCENE, topic, String.valueOf(checked), true, getId());
			((EventBusProvider) view.getContext()).getEventBus().publish(event);
		}
	}
}
