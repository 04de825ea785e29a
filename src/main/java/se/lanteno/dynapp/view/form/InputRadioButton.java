/*
 * Provides a form field that shows a radio group built from the configuration's "values" array.
 * Each entry's "label" is shown on a button, and the field returns that entry's "value". Each
 * button gets its array index as its view id, which is how getValue and setValue map between the
 * checked button and an array entry. configure has to run before the other methods, because it
 * sets values and configuration.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.JSONUtil;

public class InputRadioButton extends LinearLayout implements Field {

	private static final String TAG = InputRadioButton.class.getSimpleName();
	private static final String VALUES = "values";
	private static final String VERTICAL = "vertical";
	/**
	 * Array of objects with "label", "value" and an optional "selected"; an entry's index equals
	 * its button's id.
	 */
	private JSONArray values;
	private JSONObject configuration;
	private RadioGroup radioGroup;
	private TextView label;
	private boolean required;

	public InputRadioButton(Context context) {
		super(context);
		init();
	}

	public InputRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public InputRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater layoutInflater =
				LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.radio_button_layout, this, true);

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		label = (TextView) findViewById(R.id.label);
	}

	@Override
	public boolean validate() {
		// Check if required and empty
		if (required && radioGroup.getCheckedRadioButtonId() == -1) {
			label.setError("This field is required");
			return false;
		} else {
			label.setError(null);
			return true;
		}
	}

	@Override
	public String getValue() {
		String value;
		// When nothing is checked, the id -1 makes getJSONObject throw JSONException, so an empty
		// string is returned.
		try {
			value =
					values.getJSONObject(radioGroup.getCheckedRadioButtonId())
							.getString("value");
		} catch (JSONException e) {
			Log.e(TAG, "Failed to parse configuration");
			value = "";
		}
		return value;
	}

	@Override
	public void setValue(String value) {
		try {
			if (TextUtils.isEmpty(value)) {
				radioGroup.clearCheck();
			} else {
				// Each match is checked in turn, so when several entries share a value the last
				// one ends up checked; a value with no match leaves the current check unchanged.
				for (int i = 0; i < values.length(); i++) {
					if (value.equals(values.getJSONObject(i).getString("value"))) {
						radioGroup.check(i);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to parse values");
		}
	}

	@Override
	public void configure(FormHelper formHelper, FormHandler formHandler,
			JSONObject configuration, Content content) {
		this.configuration = configuration;
		this.required = configuration.optBoolean("required", false);

		// Only "vertical" changes the layout; any other value keeps the orientation set in the
		// inflated layout.
		if (configuration.optString("orientation", null) != null) {
			String orientation = configuration.optString("orientation");
			if (VERTICAL.equals(orientation)) {
				radioGroup.setOrientation(LinearLayout.VERTICAL);
				radioGroup.setGravity(Gravity.LEFT);
			}
		}

		// The label is made visible and set only when the key exists.
		if (configuration.optString("label", null) != null) {
			label.setVisibility(View.VISIBLE);
			label.setText(FormHelper.resolveValue(getContext(),
					configuration.optString("label", ""), content));
		}
		
		final String labelColor = configuration.optString("labelColor", "label");
		final String labelFont = configuration.optString("labelFont", "label");
		int margin = UI.dpToPx(getContext(), 15);
		// The same LayoutParams object is given to every button, giving each one 15 dp margins on
		// both sides.
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(getContext(), null);
		params.setMargins(margin, 0, margin, 0);

		values = JSONUtil.getJSONArray(configuration, VALUES);
		if (values != null) {

			// Buttons get ids 0 to n-1; if several entries are marked selected, the last one is
			// checked.
			RadioButton radioButtons[] = new RadioButton[values.length()];
			int initSelected = -1;
			try {
				for (int i = 0; i < values.length(); i++) {
					radioButtons[i] = new RadioButton(getContext());
					radioButtons[i].setText(FormHelper.resolveValue(
							getContext(), values.getJSONObject(i).getString(
									"label"), content));
					radioButtons[i].setId(i);
					theme(radioButtons[i], labelColor, labelFont);
					if (values.getJSONObject(i).optBoolean("selected", false)) {
						initSelected = i;
					}
					radioButtons[i].setLayoutParams(params);
					radioGroup.addView(radioButtons[i]);
				}

				if (initSelected != -1)
					radioButtons[initSelected].setChecked(true);
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse configuration");
			}
		}
	}
	
	/**
	 * Styles a button with the shared Theme from ThemeBuilder while it is being built, because
	 * theme(Theme) styles only the label.
	 */
	private void theme(RadioButton radioButton, String color, String font) {
		final Theme theme = ThemeBuilder.getInstance(getContext());
		radioButton.setTextColor(theme.getColor(color));
		theme.setFont(radioButton, font);
	}

	@Override
	public void theme(Theme theme) {
		label.setTextColor(theme.getColor(configuration.optString("labelColor", "label")));
		theme.setFont(label, configuration.optString("labelFont", "label"));
		
	}
}
