/*
 * A single-line text input for a form, built from a JSON configuration. It adds a clear icon that
 * the field's own TextWatcher shows only while the box holds text, and an input-type setting
 * chosen from the "type" key with an optional "secret" flag. The form calls configure first,
 * because it stores the configuration that theme and valueKeyPath read. It ends by calling
 * setType, which needs the secret flag already read. validate checks the required flag, then the
 * optional validator, and shows any error on the box. A "local" binding in "value" registers the
 * field with the FormHelper so formValueChanged can overwrite the text.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.view.form.validation.FieldValidator;
import se.lanteno.dynapp.view.form.validation.FieldValidatorHelper;

/**
 * Acts as its own TextWatcher so every text change, typed or set in code, updates the clear icon.
 */
public class InputTextField extends RelativeLayout implements Field, FormValueChangeListener, TextWatcher {
	public static final String FALSE = "false";
	public static final int CORNER_RADIUS = 5;
	
	private FormHelper formHelper;
	
	private TextView label;
	private EditText value;
	private ImageView clear;
	private boolean required;
	private JSONObject configuration;
	private FieldValidator validator;
	/**
	 * Read in configure before setType runs, because setType adds the password variation only when
	 * this is true.
	 */
	private boolean secret;
	
	public InputTextField(Context context) {
		super(context);
		init();
	}
	
	public InputTextField(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public InputTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * The layout must contain label, value and clear children; the clear icon's click empties the
	 * box, and the resulting text change hides the icon again.
	 */
	private void init(){
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    	layoutInflater.inflate(R.layout.input_text_layout, this, true);
    	
    	label = (TextView) findViewById(R.id.label);
    	value = (EditText) findViewById(R.id.value);
    	value.addTextChangedListener(this);
    	clear = (ImageView) findViewById(R.id.clear);
    	clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});
	}

    /*
     * (non-Javadoc)
     * @see se.lanteno.dynapp.view.form.Field#validate()
     */
	@Override
    public boolean validate() {
		// Order matters: an empty required field fails with the fixed message and never reaches
		// the validator; an empty optional field is still passed to the validator. Only a passing
		// field has its error cleared.
		boolean valid = false;
		if(required && getValue().length() == 0){
			value.setError("This field is required");
		} else if(validator != null && !validator.isValid(getValue())){
			value.setError(validator.getError());
		} else {
			value.setError(null);
			valid = true;
		}
	    return valid;
    }

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#getValue()
	 */
	@Override
    public String getValue() {
	    return value.getText().toString();
    }
	
	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#setValue(java.lang.String)
	 */
	@Override
    public void setValue(String value) {
	    this.value.setText(value);
    }
	

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#configure(se.lanteno.dynapp.view.form.FormHelper, se.lanteno.dynapp.view.form.FormHandler, org.json.JSONObject, se.lanteno.dynapp.content.Content)
	 */
	@Override
    public void configure(FormHelper helper, FormHandler formHandler, JSONObject configuration, Content content) {
		this.formHelper = helper;
		this.configuration = configuration;
		
		// A null fallback means no validator is built when "validation" is absent.
		String validation = configuration.optString("validation", null);
		if(validation != null){
			this.validator = FieldValidatorHelper.createValidator(validation);			
		}
		
		String editable = configuration.optString("editable", null);
		// Only the exact string "false" disables the box.
		if(editable != null && editable.equals(FALSE)){
			value.setEnabled(false);
			value.setFocusable(false);
		}
		
		secret = configuration.optBoolean("secret", false);
		
		linkFieldIfNeeded(configuration.optJSONObject("value"));
		
		// Unlike the text area, the label stays visible here even when its resolved text is empty.
		label.setText(FormHelper.resolveValue(getContext(), configuration.optString("label", ""), content));
		value.setText(FormHelper.resolveValue(getContext(), configuration.optString("value", ""), content));
		value.setHint(FormHelper.resolveValue(getContext(), configuration.optString("hint", ""), content));

		required = configuration.optBoolean("required", false);
		String type = configuration.optString("type");
		setType(type);
    }
	
	private void linkFieldIfNeeded(JSONObject valueBinding) {
		if(valueBinding != null) {
			String type = valueBinding.optString("type");
			if("local".equals(type)) {
				formHelper.registerValueListener(this, valueBinding.optString("value"));
			}
		}
	}

	/**
	 * Known types replace the input type; any other type keeps the one set by the layout. Then, if
	 * secret is set, a password variation is OR-ed into whatever input type is now in force. For
	 * example, "inputnumber" sets TYPE_CLASS_NUMBER (2); 2 & TYPE_CLASS_TEXT (1) is 0, so the
	 * number password variation is added and the digits are hidden.
	 */
	private void setType(String type) {
		if("inputpin".equals(type)) {
        	value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        	// The number-password variation was added in API 11, so older platforms get an
        	// explicit password transformation to hide the digits.
        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
        		value.setTransformationMethod(PasswordTransformationMethod.getInstance());
        	}
        	
        } else if("inputnumber".equals(type)) {
        	value.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if("inputphone".equals(type)) {
        	value.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if("inputamount".equals(type)) {
        	value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        
		int inputType = value.getInputType();
		if(secret){
			// The text bit is tested before the number bit, so the text variation wins when both
			// bits are set.
			if ((inputType & InputType.TYPE_CLASS_TEXT) != 0) {
			    inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			} else if((inputType & InputType.TYPE_CLASS_NUMBER) != 0){
				inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			}
			value.setInputType(inputType);
		}
	}

	/*
     * (non-Javadoc)
     * @see se.lanteno.dynapp.view.form.Field#theme(se.lanteno.dynapp.Theme)
     */
	@Override
    public void theme(Theme theme) {
	    label.setTextColor(theme.getColor(configuration.optString("labelColor", "label")));
		theme.setFont(label, configuration.optString("labelFont", "label"));
		
	    value.setTextColor(theme.getColor(configuration.optString("valueColor", "value")));
	    theme.setFont(value, configuration.optString("valueFont", "value"));
	    
	    // The clear icon is tinted with the value colour so it matches the typed text.
	    clear.setColorFilter(theme.getColor(configuration.optString("valueColor", "value")));
	    
		// Corner radius 5 is in dp, converted to pixels for this screen.
		UI.setBackground(this, ThemeHelper.roundRectBorderDrawable(getContext(), theme.getColor("inputBackground"), theme.getColor("inputBorder"), UI.dpToPx(getContext(), CORNER_RADIUS)));
    }

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.FormValueChangeListener#formValueChanged(java.lang.String)
	 */
	@Override
    public void formValueChanged(String key) {
		// Overwrites the user's text with the received string; onTextChanged then shows or hides
		// the clear icon to match.
		value.setText(key);
    }
	
	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.FormValueChangeListener#valueKeyPath()
	 */
	@Override
    public String valueKeyPath() {
		// An empty string comes back whenever the "value" object or its inner "value" string is
		// missing.
		String result = "";
		try {
			result = configuration.getJSONObject("value").getString("value");
		} catch (JSONException e) {}
	    return result;
    }

    public void clear() {
		value.setText("");
    }
	
	@Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    
    }

	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs after every change, including setText calls from configure, clear and
		// formValueChanged, so the icon always tracks whether the box is empty.
		clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
    }

	@Override
    public void afterTextChanged(Editable s) {
	    
    }	
}
