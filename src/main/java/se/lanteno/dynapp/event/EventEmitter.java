package se.lanteno.dynapp.event;

/**
 * Component with a start/stop lifecycle for producing events.
 */
public interface EventEmitter {

    /**
     * Implementing classes will typically start the component that will emit events.
     */
    public void start();

    /**
     * Implementing classes will generally stop the component that will emit events.
     */
    public void stop();
}
