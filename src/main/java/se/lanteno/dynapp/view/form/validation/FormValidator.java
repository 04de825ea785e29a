/*
 * Checks a whole form's values, passed as one JSON object, and gives the message to show when that
 * check fails.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

public interface FormValidator {

    boolean valid(JSONObject values);

    String getError();
}
