/*
 * Checked exception for a component name that cannot be resolved or created.
 */
package se.lanteno.dynapp.component;

public class UnknownComponentException extends Exception {

    public UnknownComponentException(String detailMessage) {
        super(detailMessage);
    }

}
