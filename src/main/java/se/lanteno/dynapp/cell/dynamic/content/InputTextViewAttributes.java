/*
 * Configures a single-line EditText from a cell's "inputtype", "editable" and "secret" fields. A
 * static table maps type names to Android input type flags. apply sets the input type before the
 * base text styling, then may make the field read-only or mask it, and gives wrap-height fields a
 * 48 dp minimum.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.views.EditTextUtil;

public class InputTextViewAttributes extends TextViewAttributes {
    public static final String INPUT_TYPE = "inputtype";
    public static final String TEXT = "text";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String NUMBER = "number";
    public static final String PASSWORD = "password";
    public static final String SECRET = "secret";
    public static final String PIN = "pin";
    public static final String DECIMAL = "decimal";
    /**
     * Filled by the static block below. A name not found in it falls back to plain text in apply.
     */
    private static Map<String, Integer> TYPES = new HashMap<String, Integer>();

    private boolean editable;
    private String inputType;
    private final boolean secret;
    private int MIN_HEIGHT;

    public InputTextViewAttributes(Context context, JSONObject cell) {
        super(context, cell);

        this.editable = cell.optBoolean("editable", true);
        // Defaults to "text"; any other string is looked up in TYPES.
        this.inputType = cell.optString(INPUT_TYPE, TEXT);
        // Masking is separate from inputtype. For example, "number" with secret true keeps the
        // number input class but hides the characters.
        this.secret = cell.optBoolean(SECRET, false);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, Theme theme) {
        if (!(view instanceof EditText))
            throw new RuntimeException("Trying to apply " + this.getClass().getSimpleName() + " to " + view);

        EditText editText = (EditText) view;

        // Example: "email" gives TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, while "date"
        // is not in TYPES and gets TYPE_CLASS_TEXT. The input type is set before super.apply, so
        // the base styling runs on a view that already has it.
        Integer inputType = TYPES.get(this.inputType);
        editText.setInputType(inputType != null ? inputType : InputType.TYPE_CLASS_TEXT);

        super.apply(view, layoutParams, theme);

        if (!editable) {
            // Only called for read-only fields, so editable fields keep the state the view already
            // had.
            EditTextUtil.setEditable(editText, editable);
        }

        if (secret) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
        }

        if (getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Make sure that the single line edittext cannot be empty
            MIN_HEIGHT = 48;
            editText.setMinHeight(UI.dpToPx(view.getContext(), MIN_HEIGHT));
        }

    }

    static {
        // The password and PIN entries combine an input class with a password variation, and the
        // decimal entry adds the decimal flag to the number class so a decimal separator can be
        // typed.
        TYPES.put(TEXT, InputType.TYPE_CLASS_TEXT);
        TYPES.put(EMAIL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        TYPES.put(PHONE, InputType.TYPE_CLASS_PHONE);
        TYPES.put(PASSWORD, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TYPES.put(PIN, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        TYPES.put(NUMBER, InputType.TYPE_CLASS_NUMBER );
        TYPES.put(DECIMAL, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
    }
}
