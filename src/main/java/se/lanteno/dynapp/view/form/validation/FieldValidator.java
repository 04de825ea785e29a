/*
 * Checks a single field's string value and gives the message to show when that check fails.
 */
package se.lanteno.dynapp.view.form.validation;

public interface FieldValidator {

    boolean isValid(String value);

    String getError();
}
