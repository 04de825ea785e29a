package se.lanteno.dynapp.sync;

/**
 * Helper for updating data items with new information.
 *
 */
public interface OnDataItemUpdateListener {

    /**
     * Callback method for when a data item has been updated.
     *
     * @param updatedItem the item to update.
     */
    void onDataItemUpdate(DataItem updatedItem);

}
