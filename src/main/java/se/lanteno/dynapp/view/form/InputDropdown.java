/*
 * Shows a form field whose options come from a JSON array displayed in a spinner, swapping in
 * progress and error views while loading or on failure. configure first reads a separate spinner
 * configuration file named by the field's 'config' key. It then takes the items from a backend
 * path, a local content file or the content passed in. Backend replies arrive through
 * requestHandler, which is registered in init and unregistered when the view leaves the window.
 * updateAdapter builds the adapter that validate, getValue and onItemSelected share, and each
 * selection is reported to the form helper under the field's 'key'.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeHelper;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.backend.BackendHelper;
import se.lanteno.dynapp.backend.BackendRequestHandler;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.JSONUtil;
import se.lanteno.dynapp.view.backend.ReturnType;

/**
 * Form dropdown input view in form.
 * Used to fetch a list of items which will be displayed in a {@link Spinner}.
 * The dropdown handles objects of the type {@link JSONObject}.
 */
public class InputDropdown extends FrameLayout implements Field, AdapterView.OnItemSelectedListener {
	private final static String TAG = InputDropdown.class.getSimpleName();
	
	/**
	 * Configuration key whose value names the file holding the spinner's own settings, such as
	 * path, content, itemcontentkey and errormessage.
	 */
	public final static String CONFIG = "config";

	/**
	 * Radius in dp, converted to pixels when theme draws the background.
	 */
	private static final int CORNER_RADIUS = 5;

	private Spinner spinner;
	private ProgressBar progress;
	private TextView error;
	private TextView label;
	private LinearLayout container;
	
	private FormHelper formHelper;	
	private JSONSpinnerAdapter adapter;
	private JSONObject configuration;
	private JSONObject spinnerConfiguration;
	private Theme theme;

    private BackendRequestHandler requestHandler = new BackendRequestHandler() {

        //~ Public methods ----------------------------------------------------------------
        @Override
        public void onResult(int statusCode, String result) {
            // Only HTTP 200 is parsed; items are read from the key given by 'itemcontentkey',
            // default "items", so a body like {"items":[...]} fills the spinner.
            if(statusCode == HttpURLConnection.HTTP_OK){
                Log.d(TAG, result);
                try {
                    String contentKey = spinnerConfiguration.optString("itemcontentkey", "items");            		
                    JSONArray items = JSONUtil.getJSONArray(new JSONObject(result), contentKey);
                    updateAdapter(items);
                } catch (JSONException e) {
                    displayError("Failed to parse response");
                }
            }else{
                // Any other status shows a generic message without reading the body.
                displayError("Failed to fetch");
            }
        }

        @Override
        public void onFailure(String error) {
            // A null error message is replaced by the generic text.
            displayError(error == null ? "Failed to fetch" : error);
        }
    };

	
	
	//~ Lifecycle methods -------------------------------------------------------------
	public InputDropdown(Context context) {
		super(context);
		init();
	}

	
	public InputDropdown(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	
	public InputDropdown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with the register call in init, so the handler stops receiving results once the
		// view is detached.
		requestHandler.unregister(getContext());
	}
	
	
	/**
	 * Registers the request handler, inflates the layout and looks up the child views.
	 */
	private void init() {
		// Registered before configure can send any request through this handler.
		requestHandler.register(getContext());
		
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.spinner, this, true);

		spinner = (Spinner) findViewById(R.id.spinner);
		progress = (ProgressBar) findViewById(android.R.id.progress);
		error = (TextView) findViewById(R.id.error);
		label = (TextView) findViewById(R.id.label);
		container = (LinearLayout) findViewById(R.id.container);
	}

	
	/**
	 * Hides the spinner and progress indicator and shows the given error message.
	 * 
	 * @param message the error message to show
	 */
	private void displayError(String message) {
		// The error view stays visible until displayProgressIndicator hides it; displaySpinner
		// leaves it as it is.
		spinner.setVisibility(INVISIBLE);
		progress.setVisibility(INVISIBLE);
		error.setVisibility(VISIBLE);
		error.setText(message);
	}
	
	
	@Override
	public boolean validate() {
		// Passes only after items have loaded and the adapter reports a selection, so a pending or
		// failed load fails validation.
		return adapter != null && adapter.getSelected() != null;
	}

	
	/**
	 * Gets the current selection from the spinner view.
	 * The value return as a {@link JSONObject}.
	 * 
	 * @return the current value set in form.
	 * 
	 * @see JSONObject
	 */
	@Override
	public JSONObject getValue() {
		// Null while no adapter exists, for example before items load or after a load error.
		return adapter != null ? adapter.getSelected() : null;
	}
	
	
	@Override
	public void setValue(String value) {
		// This feature is not supported in Dropdown.
	}

	
	@Override
	public void configure(FormHelper formHelper, FormHandler formHandler, JSONObject configuration, Content content) {
		this.formHelper = formHelper;
		
		DataProvider provider = new DataProvider(getContext());
		
		// The label is set only when the key exists and is used as given, without resolving it
		// against content; otherwise the layout's own text remains.
		if(configuration.optString("label", null) != null){
        	label.setText(configuration.optString("label"));
        }
        
        //~ Configuration for this spinner (loaded from the json file specified as value for key 'config').
        if(provider.available(configuration.optString(CONFIG))){
            try {
                // A read or parse failure ends configuration and shows an error instead of the
                // spinner.
                spinnerConfiguration = new JSONObject(provider.getString(configuration.optString(CONFIG)));
            } catch (IOException e) {
                Log.e(TAG, "Failed to load configuration");
                displayError("Failed to load configuration");
                return;
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse configuration");
                displayError("Failed to parse configuration");
                return;
            }
	        
	        // Stored only after the spinner configuration has loaded; onItemSelected reads 'key'
	        // from it.
	        this.configuration = configuration;
	        
	        //~ Load content either from URL or from local file.
	        if(spinnerConfiguration.optString("path", null) != null){
	        	
	            //~ Retrieve content from backendhelper
	            try {
	                String path = spinnerConfiguration.getString("path");
	                String backend = spinnerConfiguration.optString("backend", "default");
	                // The request runs asynchronously and carries the handler's tag; onResult or
	                // onFailure later replaces the progress indicator with the spinner or an
	                // error.
	                BackendHelper.get(getContext(), path, requestHandler.getTag(), backend, ReturnType.STRING);
	                displayProgressIndicator();                    
	            } catch (JSONException e) {
	                displayError(e.getMessage());
	            }
	        }else if(spinnerConfiguration.optString("content", null) != null){
	        	
	        	//~ Load content from local file
	        	String file = spinnerConfiguration.optString("content");
	        	// The local file is looked up through the same DataProvider that supplied the
	        	// spinner configuration.
	        	if(provider.available(file)){
	        		try {
	        			JSONObject offlineContent = new JSONObject(provider.getString(file));
	                    updateAdapter(JSONUtil.getJSONArray(offlineContent, spinnerConfiguration.optString("itemcontentkey", "items")));
	                } catch (JSONException e) {
	                    displayError("Failed to parse content");
	                } catch (IOException e) {
	                    displayError("Failed to read content");
	                }
	        	}else{
	        		displayError("Failed to load content");
	        	}
	        }else if(content != null){
	        	//~ Use the provided content
	        	try {
	        		// The content is serialized to JSON and the item array is picked with the same
	        		// 'itemcontentkey' rule as the other sources.
	        		updateAdapter(JSONUtil.getJSONArray(content.toJson(), spinnerConfiguration.optString("itemcontentkey", "items")));
	        	} catch (JSONException e) {
	        		displayError("Failed to bind content");
	        	}
	        }else{
	        	displayError("No content in config");
	        }
		}
	}

	
	/**
	 * Sets up the spinner adapter with the given items, or shows the configured error message if there are none.
	 * 
	 * @param items the items to show in the spinner
	 */
	private void updateAdapter(JSONArray items) {
		// A null or empty array counts as no data: the container is hidden and the 'errormessage'
		// setting is shown, with no text when that setting is absent.
		if (items != null && items.length() > 0) {
			adapter = new JSONSpinnerAdapter(getContext(), items, spinnerConfiguration, formHelper.getOriginAffinity());
			spinner.setAdapter(adapter);
			// The listener is attached only once the adapter exists, because onItemSelected calls
			// into it.
			spinner.setOnItemSelectedListener(this);
			displaySpinner();
		} else {
			container.setVisibility(View.INVISIBLE);
			displayError(spinnerConfiguration.optString("errormessage", null));
		}
	}
	
	
	private void displaySpinner() {
		spinner.setVisibility(VISIBLE);
		progress.setVisibility(INVISIBLE);
	}
	
	
	
	private void displayProgressIndicator() {
		spinner.setVisibility(INVISIBLE);
		error.setVisibility(INVISIBLE);
		progress.setVisibility(VISIBLE);
	}
	
	
	//~ Theme methods -----------------------------------------------------------------
	@Override
    public void theme(Theme theme) {
    	ThemeHelper themeHelper = new ThemeHelper(getContext(), theme, this);
    	
    	themeHelper.themeTextView(R.id.error, "error");
    	themeHelper.themeTextView(R.id.label, "label");
    	
    	// The rounded background uses the theme's inputBackground and inputBorder colours, with
    	// the 5 dp radius converted to pixels.
    	UI.setBackground(this, ThemeHelper.roundRectBorderDrawable(getContext(), theme.getColor("inputBackground"), theme.getColor("inputBorder"), UI.dpToPx(getContext(), CORNER_RADIUS)));
    }


	//~ (Spinner) OnItemSelectedListener interface methods ----------------------------------------------------------------- 
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The selection goes to the adapter first, then the item at that position is reported to
		// the form helper.
		adapter.onItemSelected(parent, view, position, id);
		
		try {
			String key = configuration.getString("key");
            formHelper.valueChanged(key, adapter.getItem(position));			
		} catch (JSONException e) {
			// A missing 'key' only prints the stack trace, and the change is not reported.
			e.printStackTrace();
		}
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

}
