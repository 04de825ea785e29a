/*
 * A form validator that checks one amount in the submitted values is not below another. The
 * configuration names the two fields under "amountcurrent" and "amountsubtract". valid reads both
 * fields, parses them as doubles and passes when current is greater than or equal to subtract. For
 * example, 100 and 40 pass, 40 and 100 fail, and equal amounts pass.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

import se.lanteno.dynapp.util.JSONUtil;

public class CheckAmountFormValidator implements FormValidator {

    private static final String CONFIGURATION_ERROR = "Failed to load valid configuration";

    private static final String AMOUNT_CURRENT = "amountcurrent";
    private static final String AMOUNT_SUBTRACT = "amountsubtract";

    private final JSONObject configuration;

    public CheckAmountFormValidator(JSONObject configuration) {
        this.configuration = configuration;
    }

    @Override
    public boolean valid(JSONObject values) {

        // A null configuration or null values always fail.
        if (configuration != null
                && values != null) {

            try {
                double amountCurrent = Double.parseDouble(JSONUtil.getString(values, configuration.optString(AMOUNT_CURRENT)));
                double amountSubtract = Double.parseDouble(JSONUtil.getString(values, configuration.optString(AMOUNT_SUBTRACT)));

                return amountCurrent >= amountSubtract;

            } catch (NumberFormatException ignored) {}
        }

        return false;
    }

    @Override
    public String getError() {
        // The text comes from the configuration's "errormessage" and falls back to the fixed
        // configuration message.
        return configuration == null ? CONFIGURATION_ERROR : configuration.optString("errormessage", CONFIGURATION_ERROR);
    }
}
