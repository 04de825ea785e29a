/*
 * Accepts phone numbers written as 7 to 18 digits with no spaces, plus sign or separators. Null is
 * rejected.
 */
package se.lanteno.dynapp.view.form.validation;

public class MsisdnFieldValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {

        if (value == null)
            return false;

        return value.matches("[0-9]{7,18}");
    }

    @Override
    public String getError() {
        return "Value is not a valid phone number.";
    }
}
