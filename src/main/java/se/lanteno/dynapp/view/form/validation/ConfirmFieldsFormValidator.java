/*
 * A form validator that checks two submitted fields hold the same text, such as a value and its
 * confirmation entry. The configuration gives the field names under "field" and "confirmfield".
 * valid looks both names up in the values.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

public class ConfirmFieldsFormValidator implements FormValidator {

    private static final String CONFIGURATION_ERROR = "Failed to load valid configuration";

    private static final String FIELD = "field";
    private static final String CONFIRM_FIELD = "confirmfield";

    private final JSONObject configuration;

    public ConfirmFieldsFormValidator(JSONObject configuration) {
        this.configuration = configuration;
    }

    @Override
    public boolean valid(JSONObject values) {

        if (configuration != null
                && values != null) {

            // The null fallback makes a missing key give null, which fails the check below,
            // instead of an empty string.
            String fieldValue = values.optString(configuration.optString(FIELD), null);
            String confirmFieldValue = values.optString(configuration.optString(CONFIRM_FIELD), null);

            // Both values must be present and non-empty. For example, "" and "" fail even though
            // they are equal, and "abc" and "abd" fail.
            return fieldValue != null
                    && confirmFieldValue != null
                    && fieldValue.length() > 0
                    && confirmFieldValue.length() > 0
                    && fieldValue.equals(confirmFieldValue);
        }

        return false;
    }

    @Override
    public String getError() {
        // The text comes from the configuration's "errormessage" and falls back to the fixed
        // message when the configuration is missing.
        return configuration == null ? CONFIGURATION_ERROR : configuration.optString("errormessage", CONFIGURATION_ERROR);
    }
}
