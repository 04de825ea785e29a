/*
 * AppCompatSpinner that releases its SpinnerViewAdapter when it is removed from the window, so the
 * adapter's CollectionController stops receiving configuration and content updates. Every
 * constructor simply passes its arguments to the superclass.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

public class DynappSpinnerView extends AppCompatSpinner {

    public DynappSpinnerView(Context context) {
        super(context);
    }

    public DynappSpinnerView(Context context, int mode) {
        super(context, mode);
    }

    public DynappSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynappSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DynappSpinnerView(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public DynappSpinnerView(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SpinnerAdapter spinnerAdapter = getAdapter();
        // Adapters of any other type are left untouched. The released adapter stays set on the
        // spinner, and nothing in this class registers it again if the view is reattached.
        if (spinnerAdapter instanceof SpinnerViewAdapter) {
            ((SpinnerViewAdapter) spinnerAdapter).release();
        }
    }
}
