/*
 * Pairs a resolved contact value with a Type; the Type decides the label shown by
 * ContactInfoAdapter and the action name ContactDialogFragment fires when the entry is tapped.
 */
package se.lanteno.dynapp.view.contact;

import android.content.Context;

import se.lanteno.dynapp.R;

/**
 * Representation of contact information, a value, together with a type
 * (mobile, phone, web etc.), which we have an action for.
 *
 */
public class ContactInfo {

	public enum Type {PHONE, MOBILE, WEB, EMAIL, ADDRESS, CUSTOM};
	
	private String value;
	private Type type;
	
	public ContactInfo(String value, Type type) {
		this.value = value;
		this.type = type;
	}
	
	public String getValue() {
		return value;
	}
	
	public Type getType() {
		return type;
	}
	
	/**
	 * CUSTOM has no case here, so it gets an empty description.
	 */
	public String getTypeDescription(Context context) {
		String description = "";
		switch (type) {
		case PHONE:
			description = context.getString(R.string.phone);
			break;
		case MOBILE:
			description = context.getString(R.string.mobile);
			break;
		case WEB:
			description = context.getString(R.string.web);
			break;
		case EMAIL:
			description = context.getString(R.string.email);
			break;
		case ADDRESS:
			description = context.getString(R.string.address);
			break;
		}
		return description;
	}
	
	/**
	 * PHONE and MOBILE share the "phone" action; CUSTOM matches no case and yields null.
	 */
	public String getAction() {
		String action = null;
		switch (getType()) {
		case EMAIL:
			action = "email";
			break;
		case PHONE:
		case MOBILE:
			action = "phone";
			break;
		case ADDRESS:
			action = "directions";
			break;
		case WEB:
			action = "web";
			break;
		}
		return action;
	}
}
