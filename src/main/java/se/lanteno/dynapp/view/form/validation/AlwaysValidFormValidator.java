/*
 * A form validator that passes any values, including null, and whose error text is null.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

public class AlwaysValidFormValidator implements FormValidator {

    @Override
    public boolean valid(JSONObject values) {
        return true;
    }

    @Override
    public String getError() {
        return null;
    }
}
