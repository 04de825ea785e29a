/*
 * A multi-line text input for a form, built from a JSON configuration: a label above an editable
 * box, an optional validator, a required flag and an optional binding to another form value. The
 * form calls configure first, because it stores the configuration that theme and valueKeyPath read
 * later. validate then checks the current text against the required flag and the validator and
 * shows any error on the box. When the "value" entry is an object of type "local", the field
 * registers itself with the FormHelper and receives updates through formValueChanged.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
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
 * Both inflated children are looked up once in init and reused by every later call.
 */
public class InputTextArea extends RelativeLayout implements Field, FormValueChangeListener {
	public static final String FALSE = "false";
	public static final int CORNER_RADIUS = 5;
	
	/**
	 * Kept only so linkFieldIfNeeded can register this field as a value listener during configure.
	 */
	private FormHelper formHelper;
	
	private TextView label;
	private EditText value;
	private boolean required;
	/**
	 * Set in configure and read again by theme and valueKeyPath, so both fail if called before
	 * configure.
	 */
	private JSONObject configuration;
	private FieldValidator validator;
	
	public InputTextArea(Context context) {
		super(context);
		init();
	}
	
	public InputTextArea(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public InputTextArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Inflates the layout with this view as parent and attaches it, so findViewById on this view
	 * can reach the label and value children.
	 */
	private void init(){
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    	layoutInflater.inflate(R.layout.input_text_area_layout, this, true);
    	
    	label = (TextView) findViewById(R.id.label);
    	value = (EditText) findViewById(R.id.value);
	}

    /*
     * (non-Javadoc)
     * @see se.lanteno.dynapp.view.form.Field#validate()
     */
	@Override
    public boolean validate() {
		// The required check runs first, so an empty required field reports "This field is
		// required" and the validator is not consulted. An empty optional field still goes to the
		// validator. Only the last branch clears a previous error and returns true.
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
    public void configure(FormHelper formHelper, FormHandler formHandler, JSONObject configuration, Content content) {
		this.formHelper = formHelper;
		this.configuration = configuration;
		
		// Passing null as the fallback means no validator is created when the key is absent, and
		// validate then skips that check.
		String validation = configuration.optString("validation", null);
		if(validation != null){
			this.validator = FieldValidatorHelper.createValidator(validation);			
		}
		
		// Only the exact string "false" locks the box; any other value, or no value, leaves it
		// editable.
		String editable = configuration.optString("editable", null);
		if(editable != null && editable.equals(FALSE)){
			value.setEnabled(false);
			value.setFocusable(false);
		}
		
		// A "value" entry that is an object, rather than a plain string, is treated as a binding
		// to another form value.
		linkFieldIfNeeded(configuration.optJSONObject("value"));
		
		String labelValue = FormHelper.resolveValue(getContext(), configuration.optString("label", ""), content);
		// An empty resolved label removes the label view with GONE, so it takes up no space.
		if(!TextUtils.isEmpty(labelValue)){
			label.setVisibility(View.VISIBLE);
			label.setText(labelValue);
		} else {
			label.setVisibility(View.GONE);
		}
		
		value.setText(FormHelper.resolveValue(getContext(), configuration.optString("value", ""), content));
		value.setHint(FormHelper.resolveValue(getContext(), configuration.optString("hint", ""), content));

		// Read last; validate uses it.
		required = configuration.optBoolean("required", false);
    }
	
	/**
	 * Registers only when the binding's "type" is exactly "local", using the binding's own "value"
	 * string as the key to listen on. Any other type, or no binding, leaves the field unlinked.
	 */
	private void linkFieldIfNeeded(JSONObject valueBinding) {
		if(valueBinding != null) {
			String type = valueBinding.optString("type");
			if("local".equals(type)) {
				formHelper.registerValueListener(this, valueBinding.optString("value"));
			}
		}
	}

	/*
     * (non-Javadoc)
     * @see se.lanteno.dynapp.view.form.Field#theme(se.lanteno.dynapp.Theme)
     */
	@Override
    public void theme(Theme theme) {
	    // Each colour and font key falls back to a shared theme key ("label" or "value") when the
	    // configuration does not name one.
	    label.setTextColor(theme.getColor(configuration.optString("labelColor", "label")));
		theme.setFont(label, configuration.optString("labelFont", "label"));
		
	    value.setTextColor(theme.getColor(configuration.optString("valueColor", "value")));
	    theme.setFont(value, configuration.optString("valueFont", "value"));
	    
		// Corner radius 5 is given in dp and converted to pixels for the current screen density.
		UI.setBackground(this, ThemeHelper.roundRectBorderDrawable(getContext(), theme.getColor("inputBackground"), theme.getColor("inputBorder"), UI.dpToPx(getContext(), CORNER_RADIUS)));
    }

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.FormValueChangeListener#formValueChanged(java.lang.String)
	 */
	@Override
    public void formValueChanged(String key) {
		// Writes the received string straight into the box, replacing whatever the user typed.
		value.setText(key);
    }
	
	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.FormValueChangeListener#valueKeyPath()
	 */
	@Override
    public String valueKeyPath() {
		// Returns an empty string when "value" is missing, is not an object or has no "value"
		// string inside, because the JSONException is swallowed.
		String result = "";
		try {
			result = configuration.getJSONObject("value").getString("value");
		} catch (JSONException e) {}
	    return result;
    }

    public void clear() {
		value.setText("");
    }
	
}
