/*
 * Maps a form validator name to a FormValidator built with the given configuration.
 * "confirmfields", "checkamount" and "transfer" are matched exactly. Any other name, or null, logs
 * a warning and returns a validator that always passes, so the form goes unchecked.
 */
package se.lanteno.dynapp.view.form.validation;

import android.util.Log;

import org.json.JSONObject;

public class FormValidatorHelper {

    private static final String TAG = FormValidatorHelper.class.getSimpleName();

    public static FormValidator createValidator(String validator, JSONObject configuration) {

        FormValidator formValidator;

        if ("confirmfields".equals(validator)) {
            formValidator = new ConfirmFieldsFormValidator(configuration);
        } else if ("checkamount".equals(validator)) {
            formValidator = new CheckAmountFormValidator(configuration);
        } else if ("transfer".equals(validator)) {
            formValidator = new TransferFormValidator(configuration);
        } else {
            Log.w(TAG, "Unsupported validator: " + validator);
            formValidator = new AlwaysValidFormValidator();
        }

        return formValidator;
    }

}
