/*
 * Adapts text attributes for a multi-line EditText. After the base text styling, it can make the
 * field read-only, gives wrap-height areas a minimum height, and turns single-line mode off as the
 * last step.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;

public class InputTextAreaViewAttributes extends TextViewAttributes {
    /**
     * Minimum height in dp, converted to pixels with the view's context.
     */
    public static final int MIN_HEIGHT = 48;
    private final boolean editable;

    public InputTextAreaViewAttributes(Context context, JSONObject cell) {
        super(context, cell);

        // The field stays editable unless the cell sets "editable" to false.
        this.editable = cell.optBoolean("editable", true);

    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, Theme theme) {
        super.apply(view, layoutParams, theme);

        if (!(view instanceof EditText))
            throw new RuntimeException("Trying to apply " + this.getClass().getSimpleName() + " to " + view);

        EditText editText = (EditText) view;

        // A read-only area gets no input type and cannot take focus, so it cannot be typed into.
        if (!editable) {
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
        }

        if (getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Make sure that the textarea cannot be empty
            editText.setMinHeight(UI.dpToPx(view.getContext(), MIN_HEIGHT));
        }

        // Make sure the view is a multi-line view
        editText.setSingleLine(false);
    }
}
