package se.lanteno.dynapp.cell.dynamic.collection;

/**
 * The CollectionPresenter is bound to a {@link CollectionController} which handles all external
 * updates and configurations. This is typically used by <code>Adapter</code>s or other presenters
 * of data collections.
 *
 */
public interface CollectionPresenter {

    /**
     * Reload the presenter visualization.
     */
    void reload();

    /**
     * Handle row action.
     *
     * @param position position of the row initiating the <code>Action</code>
     */
    void handleItemAction(int position);

}
