package se.lanteno.dynapp.view.form;

/**
 * This interface should be implemented in order to listen to value change events on a form.
 */
public interface FormValueChangeListener {

    /**
     * This method is invoked when the value for this listener has been changed in another part of the application.
     * @param value the new value
     */
    void formValueChanged(String value);

    /**
     * This method should contain a string describing what source value changes the object is listening on.
     * @return a reference to a source
     */
    String valueKeyPath();
}
