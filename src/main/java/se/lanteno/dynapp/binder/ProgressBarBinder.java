package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.content.Content;

/**
 * ViewBinder responsible for binding View:ProgressBar to Content
 */
public class ProgressBarBinder implements ViewBinder {

    private static final String TAG = ProgressBarBinder.class.getSimpleName();
    /**
     * Scales values up when max is small, so integer progress keeps three decimals; for example
     * 2.5 of 10 becomes 2500 of 10000.
     */
    private static final int PROGRESS_SCALE = 1000;

    /**
     * Binds the content to the supplied view in the specified context using the supplied binder.
     *
     * @param context Context that maps to the Activity associated with the view.
     * @param binder  ContentBinder to handle recursive bindings.
     * @param view    View to bind content to.
     * @param binding The binding defined in the configuration.
     * @param content Content from Binder context to extract values from.
     * @return The bound progress value.
     */
    @Override
    public String bind(Context context, ContentBinder binder, View view, Binding binding, Content content) {
        String value = null;
        ProgressBar progressBar = (ProgressBar) view;
        try {
            value = ValueResolver.getValue(context, binding.getSource(), content);
            if (value != null) {
                double progress = Double.parseDouble(value);
                String maxValueKey = binding.getSource().optString("max");
                // optString never returns null, so the missing-key path goes through the max
                // lookup below.
                if (maxValueKey != null) {
                    String maxValueString = ValueResolver.getValue(context, maxValueKey, content);
                    if (maxValueString != null) {
                        // max must be an integer; "10.5" throws NumberFormatException and nothing
                        // is set.
                        int max = Integer.parseInt(maxValueString);
                        // ProgressBar scale doesn't matter as we only might hide decimal value which
                        // is only an approximation anyway. Typically scale is in range 0-100.
                        // However, for a small scale, we scale up for ex: 50 -> 50000
                        if (max < 100) {
                            progress = progress * PROGRESS_SCALE;
                            max = max * PROGRESS_SCALE;
                        }
                        progressBar.setMax(max);
                        // Progress is truncated toward zero when cast to int.
                        progressBar.setProgress((int) progress);
                    } else {
                        progressBar.setMax(100);
                        progressBar.setProgress((int) progress);
                    }
                } else {
                    progressBar.setMax(100);
                    progressBar.setProgress((int) progress);
                }
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed to bind " + binding.getSource() + " to " + binding.getView());
        }
        return value;
    }
}
