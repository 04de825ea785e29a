/*
 * Accepts non-empty names made of Unicode letters, digits, spaces and a fixed set of punctuation
 * such as . , ( ) ' and -. Null fails.
 */
package se.lanteno.dynapp.view.form.validation;

public class PersonalNameFieldValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {

        if (value == null)
            return false;

        return value.matches("^[\\p{L}0-9 .,()!?:/+*=@'_-]+$");
    }

    @Override
    public String getError() {
        return "Value is not a valid name.";
    }
}
