/*
 * Wraps the platform TimePickerDialog in a fragment. newInstance stores hour and minute in the
 * arguments. onCreateDialog seeds the dialog from them and registers this fragment as its
 * callback. onTimeSet then passes the chosen time on to the listener given through setListener.
 */
package se.lanteno.dynapp.view.form;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Time picker dialog seeded with a time; the chosen time goes to the listener.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	public interface OnTimeSelectedListener {
		void onTimeSelected(int hourOfDay, int minute);
	}

	private static final String HOUR_OF_DAY = "hourOfDay";
	private static final String MINUTE = "minute";

	/**
	 * Kept in a field, not in the arguments, so a re-created fragment has it null until
	 * setListener is called again.
	 */
	private OnTimeSelectedListener listener;

	public static TimePickerDialogFragment newInstance(int hourOfDay, int minute) {
		Bundle args = new Bundle();
		args.putInt(HOUR_OF_DAY, hourOfDay);
		args.putInt(MINUTE, minute);

		TimePickerDialogFragment f = new TimePickerDialogFragment();
		f.setArguments(args);
		return f;
	}

	public void setListener(OnTimeSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The 24-hour or AM/PM display follows the device setting. hourOfDay stays 0–23 either
		// way, so 14 shows as 2 PM on a 12-hour device.
		return new TimePickerDialog(getActivity(), this, args.getInt(HOUR_OF_DAY), args.getInt(MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// With no listener set, the chosen time is dropped.
		if (listener != null) {
			listener.onTimeSelected(hourOfDay, minute);
		}
	}
}
