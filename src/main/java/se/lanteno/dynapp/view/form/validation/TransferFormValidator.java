/*
 * Checks a transfer form by running the confirm-fields check that is configured under the
 * "confirmfields" object of its configuration. If that object is absent, valid always fails and
 * getError returns the fixed configuration message.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

public class TransferFormValidator implements FormValidator {

    private static final String CONFIGURATION_ERROR = "Failed to load valid configuration";

    boolean configurationsExist;

    private JSONObject fieldConfiguration;
    boolean confirmFields;

    public TransferFormValidator(JSONObject configuration) {
        fieldConfiguration = configuration.optJSONObject("confirmfields");
        configurationsExist = fieldConfiguration != null;
    }

    @Override
    public boolean valid(JSONObject values) {

        if (!configurationsExist)
            return false;

        // A new ConfirmFieldsFormValidator is built on each call, and its outcome is also kept in
        // confirmFields.
        confirmFields = new ConfirmFieldsFormValidator(fieldConfiguration).valid(values);

        return confirmFields;
    }

    @Override
    public String getError() {
        // Only the nested "confirmfields" object is searched for "errormessage", not the outer
        // configuration.
        return configurationsExist ? fieldConfiguration.optString("errormessage", CONFIGURATION_ERROR) : CONFIGURATION_ERROR;
    }
}
