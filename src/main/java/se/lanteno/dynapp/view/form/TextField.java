/*
 * A non-editable line of form text with an optional icon and an optional action. configure sets
 * the alignment, resolves the text and icon from the configuration and content, and, when an
 * "action" key is present, makes the whole row clickable. A click hides the soft keyboard and
 * passes the stored configuration, action and parameter to the FormHandler. theme applies the text
 * colour, the font and a selectable background, and reads the configuration, so configure must run
 * first.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.UIUtil;

public class TextField extends LinearLayout implements Field {
	private static final String TAG = TextField.class.getSimpleName();
	
	public static final String ALIGN_CENTER = "center";
	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_RIGHT = "right";
	
	private TextView text;
	private ImageView image;
	private JSONObject configuration;
	/**
	 * Kept from configure because the click listener hands the action to it later.
	 */
	private FormHandler formHandler;
	
	public TextField(Context context) {
		super(context);
		init();
	}
	
	public TextField(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    	layoutInflater.inflate(R.layout.text_field_layout, this, true);
    	
    	text = (TextView) findViewById(R.id.text);
    	image = (ImageView) findViewById(R.id.image);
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
	    return text.getText().toString();
    }
	
	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#setValue(java.lang.String)
	 */
	@Override
    public void setValue(String value) {
	    this.text.setText(value);
    }
	

	/*
	 * (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.Field#configure(se.lanteno.dynapp.view.form.FormHelper, se.lanteno.dynapp.view.form.FormHandler, org.json.JSONObject, se.lanteno.dynapp.content.Content)
	 */
	@Override
    public void configure(FormHelper formHelper, FormHandler formHandler, JSONObject configuration, Content content) {
		this.formHandler = formHandler;
		this.configuration = configuration;
		
		// Matching is case-insensitive, so "Center" and "CENTER" both center the text; an unknown
		// value leaves the layout's gravity in place.
		String align = configuration.optString("align", null);
		if (align != null) {
			if (ALIGN_CENTER.equals(align.toLowerCase())) {
				text.setGravity(Gravity.CENTER);
			} else if (ALIGN_LEFT.equals(align.toLowerCase())) {
				text.setGravity(Gravity.LEFT);
			} else if (ALIGN_RIGHT.equals(align.toLowerCase())) {
				text.setGravity(Gravity.RIGHT);
			}
		}
		
		String value = FormHelper.resolveValue(getContext(), configuration.optString("value", ""), content);
		text.setText(value);
		
		String icon = FormHelper.resolveValue(getContext(), configuration.optString("icon", ""), content);
        // The icon is shown only when its resolved name is non-empty and the DataProvider reports
        // it available; if loading throws, the error is logged and the visibility is left
        // unchanged.
        if(icon != null && icon.length() > 0) {
        	DataProvider dataProvider = new DataProvider(getContext());
			if(dataProvider.available(icon)) {
				try {
	                image.setImageURI(dataProvider.getUri(icon));
	                image.setVisibility(View.VISIBLE);
	                
                } catch (IOException e) {
                	Log.e(TAG, "Could not load icon", e);
                }
			}
		}
		
		// The mere presence of "action" enables the click, the 48 dp minimum size and the
		// underline; a missing "parameter" is passed on as an empty string.
		if(configuration.optString("action", null) != null){
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The keyboard is hidden before the action runs, so an open input field does
					// not leave it covering what the action shows.
					hideKeyboard();
					TextField.this.formHandler.handleAction(TextField.this.configuration, TextField.this.configuration.optString("action"), TextField.this.configuration.optString("parameter"));
				}
			});
			
			setMinimumHeight(UI.dpToPx(getContext(), 48));
			setMinimumWidth(UI.dpToPx(getContext(), 48));
			
			text.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		}
    }

	/*
     * (non-Javadoc)
     * @see se.lanteno.dynapp.view.form.Field#theme(se.lanteno.dynapp.Theme)
     */
	@Override
    public void theme(Theme theme) {
		// Uses the lowercase "textcolor" and "font" keys, unlike the input fields, and both fall
		// back to "formText".
		String colorKey = configuration.optString("textcolor", "formText");
	    text.setTextColor(theme.getColor(colorKey));
	    
		String fontKey = configuration.optString("font", "formText");
	    theme.setFont(text, fontKey);
	    
	    UIUtil.setSelectableBackgroundColor(getContext(), theme, this, 0);
    }
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);    
		// Uses this view's window token, which is null while the view is detached, so the call
		// only has an effect while the field is on screen.
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
