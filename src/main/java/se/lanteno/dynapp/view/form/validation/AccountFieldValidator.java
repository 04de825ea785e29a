/*
 * Accepts account numbers of 1 to 16 characters made only of digits and hyphens, for example
 * "123-4567". Null is rejected.
 */
package se.lanteno.dynapp.view.form.validation;

public class AccountFieldValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {

        if (value == null)
            return false;

        return value.matches("[0-9\\-]{1,16}");
    }

    @Override
    public String getError() {
        return "Value is not a valid account number.";
    }
}
