/*
 * A read-only label and value pair in a form, filled once from the configuration's "label" and
 * "value" entries. It always passes validation. getValue returns whatever text is showing,
 * including text set later through setValue. Its theme falls back to item-specific colour and font
 * keys, and theme reads the configuration, so configure must run first.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.content.Content;

public class ItemField extends RelativeLayout implements Field {
	
	private TextView label;
	private TextView value;
	/**
	 * Stored by configure and read only by theme, which fails if called before configure.
	 */
	private JSONObject configuration;
	
	public ItemField(Context context) {
		super(context);
		init();
	}
	
	public ItemField(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public ItemField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    	layoutInflater.inflate(R.layout.item_layout, this, true);
    	
    	label = (TextView) findViewById(R.id.label);
    	value = (TextView) findViewById(R.id.value);
	}

    /*
     * (non-Javadoc)
     * @see se.lanteno.dynapp.view.form.Field#validate()
     */
	@Override
    public boolean validate() {
	    // Nothing here can be edited, so there is nothing to reject.
	    return true;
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
		this.configuration = configuration;
		
		label.setText(FormHelper.resolveValue(getContext(), configuration.optString("label", ""), content));
		value.setText(FormHelper.resolveValue(getContext(), configuration.optString("value", ""), content));
    }

	/*
     * (non-Javadoc)
     * @see se.lanteno.dynapp.view.form.Field#theme(se.lanteno.dynapp.Theme)
     */
	@Override
    public void theme(Theme theme) {
	    // The fallback keys "itemLabel" and "itemValue" differ from the input fields' "label" and
	    // "value", so items can be styled apart from inputs.
	    label.setTextColor(theme.getColor(configuration.optString("labelColor", "itemLabel")));
		theme.setFont(label, configuration.optString("labelFont", "itemLabel"));
		
	    value.setTextColor(theme.getColor(configuration.optString("valueColor", "itemValue")));
	    theme.setFont(value, configuration.optString("valueFont", "itemValue"));
    }
}
