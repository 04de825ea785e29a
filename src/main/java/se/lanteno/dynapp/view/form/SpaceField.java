package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.content.Content;

/**
 * 
 * SpaceField is a simple View that can give a Form an extra gap given a height in density independent pixels (dp)
 *
 */
public class SpaceField extends View implements Field {
	public static final String HEIGHT = "height";
	
	public SpaceField(Context context) {
		super(context);
	}

	public SpaceField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpaceField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#validate()
	 */
	@Override
	public boolean validate() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#getValue()
	 */
	@Override
	public String getValue() {
		return null;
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
	public void configure(FormHelper formHelper, FormHandler formHandler, JSONObject configuration, Content content) {
		int height = configuration.optInt(HEIGHT, 0);
		// This needs layout params already set, so the view must be added to its parent before
		// configure. For example, 16 dp at density 2 gives 32 px.
		getLayoutParams().height = UI.dpToPx(getContext(), height);
	}

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#theme(se.lanteno.dynapp.Theme)
	 */
	@Override
	public void theme(Theme theme) {
		
	}
}
