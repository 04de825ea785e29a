/*
 * A radio button that carries a group name string on top of the AppCompat behavior; all three
 * constructors pass straight through to the superclass.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

/**
 * Decorated RadioButton which supports grouping
 */
public class DynappRadioButton extends AppCompatRadioButton {
    /**
     * Null until setGroup is called. It is only stored here, with no check on its value.
     */
    private String group;


    public DynappRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynappRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DynappRadioButton(Context context) {
        super(context);
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }
}
