package se.lanteno.dynapp.sync;

/**
 * A listener that can be used to notify a sync completion.
 *
 */
public interface OnSyncCompleteListener {

    /**
     *
     * @param nrOfChanges nr of files that has been changed (new, updated or removed)
     */
    void syncCompleted(long nrOfChanges);

}
