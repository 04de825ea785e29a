package se.lanteno.dynapp.event;

/**
 * Adds nothing to BaseEventBus; it exists as a distinct type for application-wide events.
 */
public class ApplicationEventBus extends BaseEventBus {
    // Place holder for all application events
}
