/*
 * Wraps the platform DatePickerDialog in a fragment. newInstance stores year, month and day in the
 * arguments. onCreateDialog seeds the dialog from them and registers this fragment as its
 * callback. onDateSet then passes the chosen date on to the listener given through setListener.
 */
package se.lanteno.dynapp.view.form;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Date picker dialog seeded with a date (month 0-based); the chosen date goes to the listener.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface OnDateSelectedListener {
		void onDateSelected(int year, int monthOfYear, int dayOfMonth);
	}

	private static final String YEAR = "year";
	private static final String MONTH = "month";
	private static final String DAY_OF_MONTH = "dayOfMonth";

	/**
	 * Kept in a field, not in the arguments, so a re-created fragment has it null until
	 * setListener is called again.
	 */
	private OnDateSelectedListener listener;

	public static DatePickerDialogFragment newInstance(int year, int month, int dayOfMonth) {
		Bundle args = new Bundle();
		args.putInt(YEAR, year);
		args.putInt(MONTH, month);
		args.putInt(DAY_OF_MONTH, dayOfMonth);

		DatePickerDialogFragment f = new DatePickerDialogFragment();
		f.setArguments(args);
		return f;
	}

	public void setListener(OnDateSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The month is 0-based, as DatePickerDialog expects, so 11 opens December.
		return new DatePickerDialog(getActivity(), this, args.getInt(YEAR), args.getInt(MONTH), args.getInt(DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// With no listener set, the chosen date is dropped.
		if (listener != null) {
			listener.onDateSelected(year, monthOfYear, dayOfMonth);
		}
	}
}
