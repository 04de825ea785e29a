package se.lanteno.dynapp.view.form;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.content.Content;

/**
 * Interface to implement when creating a new form field by e.g. extending View. 
 * A form field displays a value, can fetch the current value and knows to
 * configure itself with JSON. Also it knows to validate itself, to be able to
 * display errors if the value is invalid according to some rules. To get colors
 * depending on the current active theme, the theme method must be implemented.
 *
 */
public interface Field {

	/**
	 * Implementations may return null when the field holds no value.
	 */
	public Object getValue();
	
	public void setValue(String value);
	
	/**
	 * Returns false if the current value breaks the field's rules.
	 */
	public boolean validate();
	
	/**
	 * Receives the field's JSON item and the content used to resolve values.
	 */
	public void configure(FormHelper formHelper, FormHandler formHandler, JSONObject configuration,
			Content content);

	/**
	 * Called to apply theme colours and fonts. Implementations may depend on the configuration
	 * given to configure.
	 */
	public void theme(Theme theme);

}
