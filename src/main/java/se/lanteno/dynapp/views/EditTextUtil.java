/*
 * Switches an EditText between editable and read-only, storing its input type in a view tag so it
 * can be restored later.
 */
package se.lanteno.dynapp.views;

import android.text.InputType;
import android.widget.EditText;

import se.lanteno.dynapp.R;

public class EditTextUtil {
    /**
     * Marks the edit text as editable or non-editable depending on the editable flag.
     */
    public static void setEditable(EditText editText, boolean editable) {
        // Does nothing when focusability already matches the request, so the saved input type is
        // not overwritten.
        if (editText.isFocusable() != editable) {
            if (editable) {
                Integer inputType = (Integer) editText.getTag(R.id.inputtype);
                // Falls back to plain text when no type was ever saved. Making the view focusable
                // in touch mode also makes it focusable.
                editText.setInputType(inputType != null ? inputType : InputType.TYPE_CLASS_TEXT);
                editText.setFocusableInTouchMode(true);
            } else {
                // Saves the current type before clearing it, so the next call that enables editing
                // can restore it.
                editText.setTag(R.id.inputtype, editText.getInputType());
                editText.setInputType(InputType.TYPE_NULL);
                editText.setFocusable(false);
            }
        }
    }
}
