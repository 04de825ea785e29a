/*
 * Builds a list dialog of a contact's phone, mobile, email, web and address entries from a JSON
 * configuration, resolving each configured value against a content object. onCreate loads the
 * configuration named by the "parameter" argument first. It then loads the content, either from
 * the file named by the configuration's "content" key or from the "content" argument.
 * onCreateDialog shows an error dialog if either is missing. Otherwise it builds the entry list,
 * whose taps fire an Action, and an optional button that opens the system insert-contact screen
 * prefilled with the resolved values. Creator fills the arguments from an Action.
 */
package se.lanteno.dynapp.view.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.DialogCreator;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;

/**
 * A dialog displaying contact details, where the view is defined in a json configuration.
 * The content is either read from a file named in the configuration or passed
 * when creating the dialog.
 *
 */
public class ContactDialogFragment extends DialogFragment implements 
		DialogInterface.OnClickListener {
	private static final String TAG = ContactDialogFragment.class.getSimpleName(); 

	/**
	 * Null when the "parameter" argument is missing or the file fails to load or parse;
	 * onCreateDialog reports that as a configuration error.
	 */
	private JSONObject config;
	/**
	 * Created lazily by dataProvider(); loadContent reads this field directly and relies on
	 * loadConfig having created it.
	 */
	private DataProvider provider;
	/**
	 * Set in onCreateDialog and read in onClick, where the tapped adapter position indexes into
	 * it.
	 */
	private List<ContactInfo> infoList;
	/**
	 * Stays null until loadContent succeeds; a null value makes onCreateDialog show the content
	 * error.
	 */
	private Content content;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dynapp_Light_Dialog);
		Bundle arguments = getArguments();
		// Order matters: loadConfig creates provider through dataProvider() when it reads a file,
		// and config is only non-null after that read, so loadContent can use provider without a
		// null check.
		loadConfig(arguments);
		if (config != null) {
			loadContent(arguments);
		}
	}
	
	private void loadContent(Bundle arguments) {
		// first try the content file
		String contentFile = config.optString("content", null);
		if (contentFile != null) {
			try {
				// A parse or read failure is only logged and leaves content null.
				content = new JSONContent(provider.getString(contentFile));
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse content", e);
			} catch (IOException e) {
				Log.e(TAG, "Failed to load content", e);
			}
		} else {
			// no content file, try passed content
			String passedContent = arguments.getString("content");
			// Missing or empty passed content leaves content null, which leads to the content
			// error dialog.
			if (!TextUtils.isEmpty(passedContent)) {
				try {
					content = new JSONContent(passedContent);
				} catch (JSONException e) {
					Log.e(TAG, "Failed to parse passed content ", e);
				}
			}
		}
	}

	private void loadConfig(Bundle arguments) {
		// Without this argument no file is read and config stays null.
		String configFile = arguments.getString("parameter");
		if (configFile != null) {
			try {
				config = new JSONObject(dataProvider().getString(configFile));
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse config.", e);
			} catch (IOException e) {
				Log.e(TAG, "Failed to load config", e);
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
		AlertDialog contactDialog = null;
		if (config == null) {
			builder.setTitle("Error");
			builder.setMessage("Failed to load configuration");
			contactDialog = builder.create();
		} else if (content == null) {
			builder.setTitle("Error");
			builder.setMessage("Failed to load content");
			contactDialog = builder.create();
		} else {
			// optString returns "" when the configuration has no "title", and the result is
			// resolved against the content.
			String title = ValueResolver.getValue(
					getActivity(), config.optString("title"), content);
			// Creator always stores a "title" key, even when the Action's title is null, so this
			// fallback can set a null title.
			if (TextUtils.isEmpty(title) && 
					getArguments().containsKey("title")) {
				// fallback to title attribute
				title = getArguments().getString("title");
			}
			builder.setTitle(title);
			
			infoList = resolveContactInfo();
            // The adapter shares the same list instance as infoList, so an adapter position equals
            // an infoList index in onClick.
            builder.setAdapter(new ContactInfoAdapter(getActivity(), infoList), this);
            
            // The add-contact button is shown unless the configuration sets "displayaddcontact" to
            // false.
            if (config.optBoolean("displayaddcontact", true)) {
				builder.setPositiveButton(getActivity().getString(
						R.string.add_contact), new DialogInterface.OnClickListener() {
	            		
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					Intent intent = new Intent(Intent.ACTION_INSERT,
	    							ContactsContract.Contacts.CONTENT_URI);
	    					// Each call copies one resolved configuration value into an insert
	    					// extra. The matching primary or type extras are added only when that
	    					// base extra was added; for example, a "mobile" value that resolves to
	    					// "" adds neither secondary_phone nor secondary_phone_type.
	    					addIntentExtra(intent, "name", "name");
	    					if (addIntentExtra(intent, "email", 
	    							"email")) {
	    						intent.putExtra("email_isprimary", true);
	    					}
	    					if (addIntentExtra(intent, "phone", 
	    							"phone")) {
	    						intent.putExtra("phone_isprimary", true);
	    						intent.putExtra("phone_type",
	    								3);
	    					}
	     					addIntentExtra(intent, 
	     							"jobtitle", "job_title");
	    					if (addIntentExtra(intent,
	    							"mobile", "secondary_phone")) {
								intent.putExtra("secondary_phone_type",
										2);
	    					}
	    					if (addIntentExtra(intent,
	    							"address", "postal")) {
								intent.putExtra("postal_isprimary", true);
								intent.putExtra("postal_type",
										3);
							}
	    					addIntentExtra(intent,
	    							"company", "company");
	    					getActivity().startActivity(intent);
	    				}
	    			});
	    		}
			contactDialog = builder.create();
		}
		return contactDialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row's position; each entry's action name comes from its Type and its
		// value becomes the Action parameter.
		ContactInfo contactInfo = infoList.get(which);
		new Action.Builder()
			.setAction(contactInfo.getAction())
			.setParameter(contactInfo.getValue())
			.buildAndHandle(getActivity());
	}
	
	/**
	 * List order is the display order, and keys that are absent or resolve to empty text are
	 * skipped.
	 */
	private List<ContactInfo> resolveContactInfo() {
		List<ContactInfo> info = new ArrayList<ContactInfo>();
		addInfo(info, "phone", ContactInfo.Type.PHONE);
		addInfo(info, "mobile", ContactInfo.Type.MOBILE);
		addInfo(info, "email", ContactInfo.Type.EMAIL);
		addInfo(info, "web", ContactInfo.Type.WEB);
		addInfo(info, "address", ContactInfo.Type.ADDRESS);
		return info;
	}
	
	private void addInfo(List<ContactInfo> info, String key, ContactInfo.Type type) {
		// An absent key passes a null source to ValueResolver.
		String source = config.optString(key, null);
		String value = ValueResolver.getValue(getActivity(), source, content);
		if (!TextUtils.isEmpty(value)) {
			info.add(new ContactInfo(value, type));
		}
	}
	
	/**
	 * Add an extra attribute to the intent
	 * @param intent the intent to add the extra attribute to
	 * @param source the name of the source attribute
	 * @param destination the name of the destination attribute
	 * @return true if the extra attribute was added, otherwise false
	 */
	private boolean addIntentExtra(Intent intent, String source,
			String destination) {
		StringBuilder resolvedValue = new StringBuilder();
		boolean added = false;
		// A missing source key gives null; the extra is written only when the resolved value is
		// non-empty.
		String value = ValueResolver.getValue(getActivity(),
				config.optString(source, null), content);
		if (!TextUtils.isEmpty(value)) {
			resolvedValue.append(value);
		}
		if (resolvedValue.length() > 0) {
			intent.putExtra(destination, resolvedValue.toString());
			added = true;
		}
		return added;
	}
	
	/**
	 * Creates the provider on first use and reuses it afterwards.
	 */
	private DataProvider dataProvider() {
		if (provider == null) {
			provider = new DataProvider(getActivity());
		}
		return provider;
	}
	
	/**
	 * Registers this dialog with the DialogCreator mechanism: each create call returns a new
	 * fragment whose arguments come from the Action.
	 */
	public static class Creator implements DialogCreator {
		
		@Override
		public DialogFragment create(Action action) {
			ContactDialogFragment dialog = new ContactDialogFragment();
			Bundle args = new Bundle();
			args.putString("parameter",
					action.getParameter());
			// The selection becomes the passed content, used only when the configuration names no
			// "content" file.
			args.putString("content", 
					action.getSelection());
			args.putString("title", action.getTitle());
			dialog.setArguments(args);
			return dialog;
		}
	}

}
