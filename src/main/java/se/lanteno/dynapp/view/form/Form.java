/*
 * Holds the string keys used in form JSON configurations: general attribute names, field type
 * names, field attribute names and form validator names. JSON lookups are case sensitive, so
 * configuration files must match these spellings exactly.
 */
package se.lanteno.dynapp.view.form;

public class Form {
	
	/* General Form attributes */
	public static final String CONFIG = "config";
	/**
	 * Keys in this group are all lower case; ButtonField keeps its own LABEL with the same "label"
	 * value.
	 */
	public static final String ITEM = "item";
	public static final String KEY = "key";
	public static final String TYPE = "type";
	public static final String LABEL = "label";
	public static final String TEXT = "text";
	public static final String HINT = "hint";
	public static final String REQUIRED = "required";
	public static final String HIDDEN = "hidden";
	public static final String EDITABLE = "editable";
	public static final String ICON = "icon";
	public static final String ALIGN = "align";
	public static final String SPACE = "space";
	public static final String ORIENTATION = "orientation";
	public static final String VALUE = "value";
	public static final String FONT = "font";
	public static final String TEXT_COLOR = "textcolor";
	/**
	 * ButtonField reads this object, then reads CONFIG and VALIDATOR inside it.
	 */
	public static final String VALIDATION = "validation";
	public static final String VALIDATOR = "validator";
	/**
	 * ButtonField reads this as a boolean, defaulting to false.
	 */
	public static final String VALIDATE_FIELDS = "validatefields";
	public static final String PERSIST = "persist";
	// Label and value attributes
	public static final String LABEL_COLOR = "labelColor";
	/**
	 * Unlike the general keys above, these are camelCase, as in "labelColor".
	 */
	public static final String LABEL_FONT = "labelFont";
	public static final String VALUE_COLOR = "valueColor";
	public static final String VALUE_FONT = "valueFont";
	
	/* Field types */
	public static final String INPUT_PIN = "inputpin";
	/**
	 * Values matched against a field's type key; all are single lower-case words.
	 */
	public static final String INPUT_TEXT = "inputtext";
	public static final String INPUT_BARCODE = "inputbarcode";
	public static final String INPUT_AMOUNT = "inputamount";
	public static final String INPUT_ACCOUNT = "inputaccount";
	public static final String INPUT_MOCK_ACCOUNT  = "inputmockaccount";
	public static final String INPUT_PHONE = "inputphone";
	public static final String INPUT_CHECKBOX = "inputcheckbox";
	public static final String INPUT_RADIO_BUTTON = "inputradiobutton";
	public static final String INPUT_TEXT_AREA = "inputtextarea";
	public static final String INPUT_NUMBER = "inputnumber";
	public static final String INPUT_IMAGE = "inputimage";
	public static final String INPUT_SLIDER = "inputslider";
	public static final String INPUT_DROPDOWN = "inputdropdown";
	public static final String INPUT_TIME = "inputtime";
	
	public static final String BUTTON = "button";
	public static final String IMAGE_BUTTON = "imagebutton";
	
	public static final String IMAGE = "image";
	public static final String BALANCE = "balance";
	
	/* Field attributes*/
	public static final String IS_AMOUNT = "IsAmount";
	/**
	 * These attribute names start with an upper-case letter, unlike the keys above.
	 */
	public static final String IS_PERSONAL_NAME = "IsPersonalName";
	public static final String IS_BANK_ACCOUNT = "IsBankAccount";
	public static final String IS_ACCOUNT = "IsAccount";
	public static final String IS_MSISDN= "IsMSISDN";
	
	/* Form Validators */
	public static final String CHECK_AMOUNT_FORM_VALIDATOR = "checkamount";
	/**
	 * ButtonField passes the "validator" string from a validation object to
	 * FormValidatorHelper.createValidator.
	 */
	public static final String CONFIRM_FIELDS_FORM_VALIDATOR = "confirmfields";
	public static final String TRANSFER_FORM_VALIDATOR = "transfer";

}
