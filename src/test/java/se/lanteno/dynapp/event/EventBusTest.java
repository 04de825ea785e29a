/*
 * Checks one bus for three things: delivery by topic to a wildcard subscriber, keeping only a
 * sticky event as a topic's last, and subscriptions made inside onEvent taking effect only after
 * that dispatch.
 */
package se.lanteno.dynapp.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The topic bus behind event listeners and event-bound values. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

	@Test
	public void deliversByTopicKeepsOnlyStickyEventsAndDefersSubscriptionsMadeDuringDispatch() {
		final ApplicationEventBus bus = new ApplicationEventBus();
		final List<String> seen = new ArrayList<>();
		final EventSubscriber late = new EventSubscriber() {
			@Override
			public void onEvent(Event event) {
				seen.add("late:" + event.value);
			}
		};
		// Subscribed to every topic with "*"; while handling each event, it subscribes late to
		// that event's topic.
		bus.subscribe(new EventSubscriber() {
			@Override
			public void onEvent(Event event) {
				seen.add("all:" + event.value);
				bus.subscribe(late, event.topic);
			}
		}, "*");
		bus.subscribe(late, "event:other");

		// Not sticky: late was subscribed during this dispatch, so it does not receive "1", and
		// last keeps nothing.
		bus.publish(new Event(Scope.APPLICATION, "event:a", "1", false));
		assertEquals("[all:1]", seen.toString());
		assertNull(bus.last("event:a"));

		bus.publish(new Event(Scope.APPLICATION, "event:a", "2", true));
		// Three entries: all:1, all:2 and late:2; subscribing late again during this dispatch
		// added no second delivery.
		assertEquals(3, seen.size());
		assertTrue(seen.contains("late:2"));
		assertEquals("2", bus.last("event:a").value);
	}
}
