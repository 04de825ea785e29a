package se.lanteno.dynapp.store;

/**
 * This enumeration defines the options to use when a document store is to be synchronized with the
 * local file location.
 */
public enum Sync {

    /**
     * Define this so that the document store is always checked for updates at the remote location.
     */
    ALWAYS,
    /**
     * Define this so that the document store is only updated once from the remote location (if the local store does not yet
     * exist).
     */
    LOCALE

}
