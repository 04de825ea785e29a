/*
 * Provides a numeric form field that maps a SeekBar's integer progress onto a decimal range.
 * configure reads the step, min and max; setLimits converts min and max into step units by
 * multiplying them by 1/step. Progress 0 stands for min, and the SeekBar's range is max - min. The
 * value text is formatted in the US locale with a fixed number of decimals. configure has to run
 * first, since every conversion depends on the step and limits it sets.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.content.Content;

public class InputSlider extends RelativeLayout implements Field,
		SeekBar.OnSeekBarChangeListener {

	public static final String STEPVALUE = "stepvalue";

	public static final String MINVALUE = "minvalue";

	public static final String MAXVALUE = "maxvalue";

	public static final String DECIMALS = "decimals";

	private static final String TAG = InputSlider.class.getSimpleName();

	private SeekBar seekBar;
	private TextView value;
	private TextView label;
	private JSONObject configuration;
	/**
	 * After configure, min and max hold the limits in step units, not the configured values; for
	 * example, stepvalue 0.5 and maxvalue 10 give max 20.
	 */
	private int max;
	private int min;
	/**
	 * The US locale uses "." for decimals and "," for grouping, which is why setValue removes
	 * commas before parsing.
	 */
	private NumberFormat dFormat;
	private double stepValue;

	public InputSlider(Context context) {
		super(context);
		init();
	}

	public InputSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public InputSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Create number formatter
		this.dFormat = NumberFormat.getNumberInstance(Locale.US);

		// Inflate layout
		LayoutInflater layoutInflater =
				LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.input_slider_layout, this, true);

		label = (TextView) findViewById(R.id.label);
		value = (TextView) findViewById(R.id.value);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for both user and programmatic changes, so the text always matches the bar.
		value.setText(getProgressString(progress));

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean validate() {
		// Always valid, because the bar always has a position.
		return true;
	}

	@Override
	public Object getValue() {
		return getProgressString(seekBar.getProgress());
	}

	@Override
	public void setValue(String value) {
		try {
			// Turns a value into a step count. For example, with stepvalue 0.5 and minvalue 1 (so
			// min is 2), "3" gives 3 * 2 - 2 = 4. The US format's grouping commas are dropped; other
			// text that is not a number resets the bar to its start.
			seekBar.setProgress(((int) Math.round(Double.parseDouble(value.replace(",", "")) * getMultiplier())) - min);
		} catch (NumberFormatException e) {
			seekBar.setProgress(0);
		}
	}

	@Override
	public void configure(FormHelper formHelper, FormHandler formHandler,
			JSONObject configuration, Content content) {
		this.configuration = configuration;

		setNumberOfDecimals(configuration.optInt(DECIMALS, 0));

		
		this.stepValue = configuration.optDouble(STEPVALUE, 1);

		// Limits are read as integers, so a fractional minvalue or maxvalue is truncated.
		this.max = configuration.optInt(MAXVALUE, 100);
		this.min = configuration.optInt(MINVALUE, 0);

		// Set max and min
		setLimits();

		seekBar.setMax(getMax());
		seekBar.setOnSeekBarChangeListener(this);

		label.setText(FormHelper.resolveValue(getContext(),
				configuration.optString("label", ""), content));
		value.setText(getProgressString(seekBar.getProgress()));
	}

	/**
	 * Set the precision of the input value
	 */
	private void setNumberOfDecimals(int i) {
		this.dFormat.setMinimumFractionDigits(i);
		this.dFormat.setMaximumFractionDigits(i);
	}

	private void setLimits() {
		// Compound assignment converts the double product back to int by truncation; for example,
		// stepvalue 0.3 gives a multiplier of about 3.33, so max 100 becomes 333.
		max *= getMultiplier();
		min *= getMultiplier();
	}

	private int getMax() {
		// The SeekBar counts from 0; for example, min 2 and max 20 in step units give a range of
		// 18.
		return max - min;
	}

	private String getProgressString(int progress) {
		// Example: progress 4 with min 2 and stepvalue 0.5 (multiplier 2) gives (2 + 4) / 2 = 3.0,
		// which is then formatted with the configured number of decimals.
		double dValue = (min + progress) / getMultiplier();
		return dFormat.format(dValue);
	}

	private double getMultiplier() {
		return 1/stepValue;
	}
	
	@Override
	public void theme(Theme theme) {
		// Color and font fall back to the theme's "formText" entries.
		String color = configuration.optString("labelColor", "formText");

		label.setTextColor(theme.getColor(color));

		String font = configuration.optString("labelFont", "formText");
		theme.setFont(this.label, font);
	}
}
