/*
 * A form field that holds one date and time, shown as two tappable texts in day/month/year and
 * 24-hour hour:minute form. configure starts the value at the current moment and wires each text
 * to open a picker dialog. The pickers call back into onDateSelected or onTimeSelected, which
 * change only their own part of the shared Calendar and redraw both texts. getValue returns that
 * Calendar itself, not a string.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.content.Content;

public class InputTime extends LinearLayout implements Field, TimePickerDialogFragment.OnTimeSelectedListener, DatePickerDialogFragment.OnDateSelectedListener {
	public static final int CORNER_RADIUS = 5;
	
	private TextView label;
	private TextView timeText;
	private TextView dateText;
	private JSONObject configuration;
	/**
	 * Null until configure runs, so validate is false and getValue is null before then; afterwards
	 * it is never reset.
	 */
	private Calendar date;
	/**
	 * Kept from the constructor because the click listeners need it as a FragmentActivity to show
	 * the dialogs.
	 */
	private Context context;

	public InputTime(Context context) {
		super(context);
		init(context);
	}
	
	public InputTime(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public InputTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		this.context = context;
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    	layoutInflater.inflate(R.layout.input_time_layout, this, true);
    	
    	label = (TextView) findViewById(R.id.label);
    	dateText = (TextView) findViewById(R.id.date_text);
    	timeText = (TextView) findViewById(R.id.time_text);
	}

    /*
     * (non-Javadoc)
     * @see se.lanteno.dynapp.view.form.Field#validate()
     */
	@Override
    public boolean validate() {
		// Valid as soon as configure has set a date, even if the user never opened a picker.
		boolean valid = false;
		if(date != null){
			valid = true;
		}
	    return valid;
    }

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#getValue()
	 */
	@Override
    public Object getValue() {
	    return date;
    }
	
	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#setValue(java.lang.String)
	 */
	@Override
    public void setValue(String value) {
	    
    }
	

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#configure(se.lanteno.dynapp.view.form.FormHelper, se.lanteno.dynapp.view.form.FormHandler, org.json.JSONObject, se.lanteno.dynapp.content.Content)
	 */
	@Override
    public void configure(final FormHelper formHelper, FormHandler formHandler, JSONObject configuration, Content content) {
		// The date starts at the device's current date and time, so the field never shows empty.
		this.configuration = configuration;
		
		date = Calendar.getInstance();
		
		label.setText(FormHelper.resolveValue(getContext(), configuration.optString("label", ""), content));
		setDateAndTimeTexts();
		
		dateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pickers open only when the view was built with a FragmentActivity context; with
				// any other context a tap does nothing.
				if(context instanceof FragmentActivity){
					FragmentActivity activity = (FragmentActivity) context;
					// The picker opens on the date currently held, with the month still zero-based
					// as Calendar stores it.
					DatePickerDialogFragment picker = DatePickerDialogFragment.newInstance(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
					picker.setListener(InputTime.this);
					picker.show(activity.getSupportFragmentManager(), "datePicker");
				}
			}
		});
		
		timeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(context instanceof FragmentActivity){
					FragmentActivity activity = (FragmentActivity) context;
					TimePickerDialogFragment picker = TimePickerDialogFragment.newInstance(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
					picker.setListener(InputTime.this);
					picker.show(activity.getSupportFragmentManager(), "timePicker");
				}
			}
		});
    }
	
	private void setDateAndTimeTexts(){
		// Calendar months are zero-based, so one is added for display; day 7 with month index 2
		// gives "07/03" followed by the four-digit year.
		String dateString = String.format("%02d", date.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", (date.get(Calendar.MONTH) + 1)) + "/" + String.format("%04d", date.get(Calendar.YEAR));
		dateText.setText(dateString);
		
		// HOUR_OF_DAY gives 24-hour time, so 14 and 5 show as "14:05".
		String timeString = String.format("%02d", date.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", date.get(Calendar.MINUTE));
		timeText.setText(timeString);
	}
	
	/*
     * (non-Javadoc)
     * @see se.lanteno.dynapp.view.form.Field#theme(se.lanteno.dynapp.Theme)
     */
	@Override
    public void theme(Theme theme) {
	    label.setTextColor(theme.getColor(configuration.optString("labelColor", "label")));
		theme.setFont(label, configuration.optString("labelFont", "label"));
		
		// The radius of 5 dp is converted to pixels for this screen.
		UI.setBackground(this, ThemeHelper.roundRectBorderDrawable(getContext(), theme.getColor("inputBackground"), theme.getColor("inputBorder"), UI.dpToPx(getContext(), CORNER_RADIUS)));
    }

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.DatePickerDialogFragment.OnDateSelectedListener#onDateSelected(int, int, int)
	 */
	@Override
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
		// Re-sets the current hour and minute so picking a date keeps the time; seconds and
		// milliseconds are not touched by this set call.
		date.set(year, monthOfYear, dayOfMonth, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
		setDateAndTimeTexts();
    }
	
	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.TimePickerDialogFragment.OnTimeSelectedListener#onTimeSelected(int, int)
	 */
	@Override
    public void onTimeSelected(int hourOfDay, int minute) {
		// Keeps year, month and day and replaces only the hour and minute.
		date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
		setDateAndTimeTexts();
    }
}
