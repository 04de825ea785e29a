package se.lanteno.dynapp.event;

/**
 * Decides whether a scene bus keeps an event locally or forwards it to the application bus.
 */
public enum Scope {

    /**
     * Events that are unique to the scene.
     */
    SCENE,

    /**
     * Events that are used to synchronize information between scenes.
     */
    APPLICATION
}
