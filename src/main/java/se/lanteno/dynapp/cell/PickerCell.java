/*
 * Picker row with title and subtitle text views, themed at construction. An optional
 * dynappBackground XML attribute names a theme key. When that key is given, it becomes a
 * selectable background for the whole row. theme is public, so callers can restyle the row with
 * another theme.
 */
package se.lanteno.dynapp.cell;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ThemeHelper;

/**
 * Picker cell with a title and a subtitle.
 * I/T text1: {@link android.R.id#text1}
 * I/T text2: {@link android.R.id#text2}
 */
public class PickerCell extends LinearLayout {

	/**
	 * Null when the cell is built in code or the attribute is absent; the row background is then
	 * left untouched.
	 */
	private String backgroundKey;

	public PickerCell(Context context) {
		super(context);
		init(null);
	}

	public PickerCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	@TargetApi(11)
	public PickerCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		LayoutInflater.from(getContext()).inflate(R.layout.picker_cell_layout, this, true);
		
		if (attrs != null) {
			// The styled array is recycled after reading. The key is read before theming so that
			// theme can use it.
			TypedArray vals = getContext().obtainStyledAttributes(attrs, R.styleable.PickerCell);
			backgroundKey = vals.getString(R.styleable.PickerCell_dynappBackground);
			vals.recycle();
		}
		
		theme(ThemeBuilder.getInstance(getContext()));
	}

	public void theme(Theme theme) {
		ThemeHelper th = new ThemeHelper(getContext(), theme, this);
		th.themeTextView(android.R.id.text1, "pickerTitle");
		th.themeTextView(android.R.id.text2, "pickerSubtitle");
		
		if (backgroundKey != null) {
			theme.setSelectableBackgroundColor(getContext(), this, backgroundKey);
		}
	}
}
