/*
 * Links radio buttons that share a group through one bus topic, "event:view/<group>/value". When a
 * button becomes checked, it publishes its String tag with its own id as sender. start also
 * subscribes the emitter to that same topic, so every emitter in the group hears the event; stop
 * unsubscribes it and removes the listener. On receiving an event, a checked button unchecks
 * itself unless both the value matches its tag and the sender id equals its own.
 */
package se.lanteno.dynapp.event.view;

import android.os.Build;
import android.widget.CompoundButton;

import se.lanteno.dynapp.cell.dynamic.content.DynappRadioButton;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.EventSubscriber;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.ViewEventEmitter;

/**
 * Emits view events generated from a dynapp radio button.
 * Accepts value change events for disabling checked state.
 */
public class RadioButtonEventEmitter extends ViewEventEmitter implements CompoundButton.OnCheckedChangeListener, EventSubscriber {

	private DynappRadioButton radiobutton;

	public RadioButtonEventEmitter(DynappRadioButton radiobutton, int id) {
		super(id);
		this.radiobutton = radiobutton;
	}

	public RadioButtonEventEmitter(DynappRadioButton radiobutton) {
		super(0);
		this.radiobutton = radiobutton;
	}

	@Override
	public void start() {
		radiobutton.setOnCheckedChangeListener(this);
		if (radiobutton.getContext() instanceof EventBusProvider) {
			((EventBusProvider)radiobutton.getContext()).getEventBus().subscribe(this, getTopic());
		}
	}

	private String getTopic() {
		return "event:view/"+radiobutton.getGroup()+"/value";
	}

	@Override
	public void stop() {
		radiobutton.setOnCheckedChangeListener(null);
		if (radiobutton.getContext() instanceof EventBusProvider) {
			((EventBusProvider)radiobutton.getContext()).getEventBus().unsubscribe(this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Unchecking publishes nothing, so only the newly checked button announces the group's
		// value.
		if (isChecked && button.getContext() instanceof EventBusProvider && button.getTag() instanceof String) {
			String value = (String)button.getTag();
			((EventBusProvider) button.getContext()).getEventBus()
					.publish(new Event(Scope.SCENE, getTopic(), value, true, getId()));
		}
	}

	@Override
	public void onEvent(Event event) {
		//Clear selected if sender changed its value
		if (radiobutton.isChecked() && radiobutton.getTag() instanceof String) {
			String ownValue = (String)radiobutton.getTag();
			// Example: buttons tagged "a" (id 1) and "b" (id 2); checking "b" publishes "b" from
			// sender 2, so a checked "a" clears itself while "b" stays checked. The
			// setChecked(false) call comes back through onCheckedChanged with false and so
			// publishes nothing further.
			if (!ownValue.equals(event.value) || getId() != event.senderId) {
				radiobutton.setChecked(false);
				// Skips the uncheck animation so the button shows its new state at once; the
				// method only exists from Honeycomb on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					radiobutton.jumpDrawablesToCurrentState();
				}
			}
		}
		radiobutton.invalidate();
	}
}
