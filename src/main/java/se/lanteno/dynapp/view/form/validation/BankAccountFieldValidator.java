/*
 * Accepts bank account values of 1 to 32 characters made only of digits and hyphens. Null and
 * empty strings are rejected.
 */
package se.lanteno.dynapp.view.form.validation;

public class BankAccountFieldValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {

        if (value == null)
            return false;

        return value.matches("[0-9\\-]{1,32}");
    }

    @Override
    public String getError() {
        return "Value is not a valid bank account.";
    }
}
