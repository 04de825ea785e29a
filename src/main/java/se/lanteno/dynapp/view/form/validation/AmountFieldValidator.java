/*
 * Accepts an amount only when it is all digits and greater than zero.
 */
package se.lanteno.dynapp.view.form.validation;

public class AmountFieldValidator implements FieldValidator {

    @Override
    public boolean isValid(String value) {

        if (value == null)
            return false;

        if (value.matches("[0-9]+")) {

            // Only zero can fail this test once the regex has passed. For example, "000" parses to
            // 0.0 and is rejected, while "1.5" never gets here because of the dot.
            if (Double.parseDouble(value) > 0.0) {

                return true;
            }
        }

        return false;
    }

    @Override
    public String getError() {
        return "Value is not valid as amount.";
    }
}
