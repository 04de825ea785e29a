/*
 * Base for emitters tied to a view, keeping its integer id fixed at construction.
 */
package se.lanteno.dynapp.event;

public abstract class ViewEventEmitter implements EventEmitter {

    private int id;

    public ViewEventEmitter(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
