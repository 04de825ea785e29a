/*
 * A field validator that accepts every value, including null, and reports no error text.
 */
package se.lanteno.dynapp.view.form.validation;

public class AlwaysValidFieldValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {
        return true;
    }

    @Override
    public String getError() {
        return null;
    }
}
