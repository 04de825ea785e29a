package se.lanteno.dynapp.view.form;

import org.json.JSONObject;

/**
 * Interface used to communicate with the form view. If the form element has a
 * form handler defined, a form element implementation that needs to access the
 * form, will use this interface to do so.
 * 
 *
 */
public interface FormHandler {
	
	/**
	 * The current values of all fields, which form validators check as one object.
	 */
	public JSONObject getValues();
	
	public void handleAction(JSONObject item, String action,
			String parameter);
	
	/**
	 * Returns true only if every field passes its own validation.
	 */
	boolean validateFields();

}
