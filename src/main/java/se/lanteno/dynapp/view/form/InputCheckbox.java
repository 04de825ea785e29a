/*
 * Renders a boolean form field as a checkbox with an optional label, both inflated from a layout
 * in init. configure must run before theme, because theme reads its style keys from the
 * configuration that configure stores. configure sets the texts, wires an optional label action to
 * the form handler and reads the required flag that validate checks later. The value leaves
 * through getValue as a Boolean and arrives through setValue as a string.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.content.Content;

/**
 * Checkbox view handling a Boolean object.
 * Has the constant property {@link InputCheckbox#TRUE} for the {@link String} value "true".
 */
public class InputCheckbox extends LinearLayout implements Field{
	private final static String TAG = InputCheckbox.class.getSimpleName();

	private CheckBox checkbox;
	private TextView label;
	private JSONObject configuration;
	private FormHandler formHandler;
	private boolean required;

	public InputCheckbox(Context context) {
		super(context);
		init();
	}


	public InputCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public InputCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	/**
	 * Inflates the layout and looks up the checkbox and label views.
	 */
	private void init() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.checkbox_layout, this, true);

		checkbox = (CheckBox) findViewById(R.id.checkbox);
		label = (TextView) findViewById(R.id.label);
	}


	@Override
	public boolean validate() {
		// A required box fails only while unchecked; on success the error is cleared so a message
		// from an earlier failed check does not stay on screen.
		if(required && !checkbox.isChecked()){
			checkbox.setError("This checkbox is required");
			return false;
		}else{
			checkbox.setError(null);
			return true;
		}
	}

	/**
	 * Returns a Boolean object representing if the checkbox is checked or not.
	 */
	@Override
	public Serializable getValue() {
		return checkbox.isChecked();
	}	


	@Override
	public void setValue(String value) {
		// Only the exact string "true" checks the box; "TRUE", "1" or "" all leave it unchecked.
		if(value.equals(TRUE)){
			checkbox.setChecked(true);
		}else{
			checkbox.setChecked(false);
		}
	}


	@Override
	public void configure(FormHelper formHelper, FormHandler formHandler, JSONObject configuration, Content content) {
		this.formHandler = formHandler;
		this.configuration = configuration;
		
		checkbox.setText(FormHelper.resolveValue(getContext(), configuration.optString("text", ""), content));
		String labelValue = FormHelper.resolveValue(getContext(), configuration.optString("label", ""), content);

		// The label, and any action on it, is used only when the resolved label text is non-empty;
		// otherwise the label is set to GONE and an 'action' key is ignored.
		if (!TextUtils.isEmpty(labelValue)) {
			label.setVisibility(VISIBLE);
			label.setText(labelValue);

			if(configuration.optString("action", null) != null){
				label.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						// When 'parameter' is absent, optString passes an empty string to the
						// handler.
						InputCheckbox.this.formHandler.handleAction(InputCheckbox.this.configuration, InputCheckbox.this.configuration.optString("action"), InputCheckbox.this.configuration.optString("parameter"));
					}
				});

				// Underlining sets the actionable label apart from a plain one.
				label.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			}
		} else {
			label.setVisibility(GONE);
		}
		// Defaults to false, so validate accepts an unchecked box unless the configuration asks
		// otherwise.
		required = configuration.optBoolean("required", false);
	}


	@Override
	public void theme(Theme theme) {
		// Each key names a theme entry, falling back to "formText" for the checkbox and "label"
		// for the label when the configuration gives none.
		String colorKey = configuration.optString("textcolor", "formText");
		checkbox.setTextColor(theme.getColor(colorKey));

		String fontKey = configuration.optString("font", "formText");
		theme.setFont(checkbox, fontKey);

		String labelColorKey = configuration.optString("labelColor", "label");
		label.setTextColor(theme.getColor(labelColorKey));

		String labelFontKey = configuration.optString("labelFont", "label");
		theme.setFont(label, labelFontKey);
	}


	/**
	 * Hides the keyboard
	 */
	private void hideKeyboard() {
		// Closes the soft keyboard for this view's window before the label action runs.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}


	//~ Predefined values
	public static final String TRUE = "true";
}
