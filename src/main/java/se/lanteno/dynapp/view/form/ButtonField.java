/*
 * Renders a form button whose label is resolved from the configuration against the content. A
 * click runs the configured action through the FormHandler once the optional checks pass.
 * configure stores the configuration and handler and may build a form validator from a file named
 * in the "validation" object. The click listener then checks field validity when "validatefields"
 * is true, then the validator, and shows the validator's error in a message dialog when it fails.
 * theme reads the stored configuration, so configure must run before it.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.dialog.MessageDialogFragment;
import se.lanteno.dynapp.view.form.validation.FormValidator;
import se.lanteno.dynapp.view.form.validation.FormValidatorHelper;

public class ButtonField extends TextView implements Field {
	private static final String TAG = ButtonField.class.getSimpleName();
	
	public static final String LABEL = "label";
	public static final int BUTTON_RADIUS = 5;
	
	/**
	 * Null until configure runs.
	 */
	private JSONObject configuration;
	
	private FormHandler formHandler;
	
	/**
	 * Stays null unless the validation file exists and parses, in which case clicks skip this
	 * check.
	 */
	private FormValidator validator;
	
	public ButtonField(Context context) {
		super(context);
	}

	public ButtonField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A button carries no form value: getValue returns null, setValue ignores its input and
	 * validate always passes.
	 */
	@Override
	public String getValue() {
		return null;
	}
	
	@Override
	public void setValue(String value) {
	}
	
	@Override
	public boolean validate() {
		return true;
	}
	
	@Override
	public void configure(FormHelper formHelper, FormHandler formHandler,
			JSONObject configuration, Content content) {
		this.formHandler = formHandler;
		this.configuration = configuration;
		String label = FormHelper.resolveValue(getContext(), 
				configuration.optString(LABEL, ""), content);
		setText(label);
		
		// Expected shape is an object with "config" naming a file and "validator" naming the
		// validator; a missing key makes getString throw a JSONException, which is logged and
		// leaves validator null.
		JSONObject validation = configuration.optJSONObject(Form.VALIDATION);
    	if (validation != null) {
    		DataProvider provider = new DataProvider(getContext());
        	try {
    			String configFile = validation.getString(Form.CONFIG);
    			// If the named file is not available, no validator is built and clicks go straight
    			// to the action.
    			if (provider.available(configFile)) {
    				JSONObject validatorConfiguration = new JSONObject(
    						provider.getString(configFile));
    				validator = FormValidatorHelper.createValidator(
    						validation.getString(Form.VALIDATOR), validatorConfiguration); 
    			}
    		} catch (JSONException e) {
    			Log.e(TAG, "Failed to load form validator config", e);
    		} catch (IOException e) {
    			Log.e(TAG, "Failed to read validator configuration", e);
    		}
    	}
		
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				boolean validateFields = ButtonField.this.configuration
						.optBoolean(Form.VALIDATE_FIELDS, false);
				// Short-circuit: when "validatefields" is false, formHandler.validateFields is
				// never called; when it is true and returns false, nothing further happens.
				if (!validateFields || ButtonField.this.formHandler.validateFields()) {
					if (validator != null) {
						// The validator checks the handler's collected values as a whole, after
						// the per-field checks.
						if (validator.valid(ButtonField.this.formHandler.getValues())) {
							ButtonField.this.formHandler.handleAction(ButtonField.this.configuration, 
									ButtonField.this.configuration.optString("action"), 
									ButtonField.this.configuration.optString("parameter"));
						} else {
							// On failure the action is not run and the validator's own message is
							// shown instead.
							String message = validator.getError();
							displayError(message);
						}
					} else {
						ButtonField.this.formHandler.handleAction(ButtonField.this.configuration, 
								ButtonField.this.configuration.optString("action"), 
								ButtonField.this.configuration.optString("parameter"));
					}
				}
			}
		});
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
	private void displayError(String error) {
		// The context must be a FragmentActivity for this cast to work.
		MessageDialogFragment.newInstance(error).show(
				((FragmentActivity) getContext()).getSupportFragmentManager(), null);
	}
	
	@Override
	public void theme(Theme theme) {
		String textColorKey = configuration.optString(Form.TEXT_COLOR, "buttonText");
		setTextColor(theme.getColor(textColorKey));
		String fontKey = configuration.optString(Form.FONT, "buttonText");
		theme.setFont(this, fontKey);
		
		// The color keys default to "button" and "buttonPressed"; using the same color at both
		// gradient stops gives a flat fill.
		int color = theme.getColor(configuration.optString("color", "button"));
        int pressedColor = theme.getColor(configuration.optString("pressedColor", 
        		"buttonPressed"));
        
 		// The corner radius is BUTTON_RADIUS in dp, 5, converted to pixels for the current screen.
 		UI.setBackground(this, ThemeHelper.buttonBackground(
 				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color, color}, 
 				new int[] {pressedColor, pressedColor}, 
 				UI.dpToPx(getContext(), BUTTON_RADIUS)));
	}

}
