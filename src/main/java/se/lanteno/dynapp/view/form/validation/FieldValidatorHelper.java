/*
 * Maps a validator name from a form definition to a FieldValidator and creates a new instance on
 * each call. Names are matched exactly and case-sensitively. An unknown name or null logs a
 * warning and returns a validator that accepts everything, so the field goes unchecked.
 */
package se.lanteno.dynapp.view.form.validation;

import android.util.Log;

public class FieldValidatorHelper {

    private static final String TAG = FieldValidatorHelper.class.getSimpleName();

    public static FieldValidator createValidator(String validator) {

        FieldValidator fieldValidator;

        if ("IsPersonalName".equals(validator)) {
            fieldValidator = new PersonalNameFieldValidator();
        } else if ("IsBankAccount".equals(validator)) {
            fieldValidator = new BankAccountFieldValidator();
        } else if ("IsAmount".equals(validator)) {
            fieldValidator = new AmountFieldValidator();
        } else if ("IsMSISDN".equals(validator)) {
            fieldValidator = new MsisdnFieldValidator();
        } else if ("IsAccount".equals(validator)) {
            fieldValidator = new AccountFieldValidator();
        } else {
            Log.w(TAG, "Unsupported validator: " + validator);
            fieldValidator = new AlwaysValidFieldValidator();
        }

        return fieldValidator;
    }

}
