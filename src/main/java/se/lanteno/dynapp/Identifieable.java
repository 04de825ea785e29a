package se.lanteno.dynapp;

/**
 * Lets UI components with some form of identity get it.
 */
public interface Identifieable {
    /**
     * Returns the identity string of the component.
     */
    public String getIdentity();
}
