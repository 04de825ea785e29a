/*
 * Fills an AppCompatSpinner with a SpinnerViewAdapter built from the source's config and resolved
 * value, then selects the adapter's start index when it has one.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.cell.dynamic.collection.SpinnerViewAdapter;
import se.lanteno.dynapp.content.Content;

class SpinnerViewBinder implements ViewBinder {

    @Override
    public String bind(Context context, ContentBinder binder, View view, Binding binding, Content content) {
        // Any other view type throws at once, before a source is read.
        if (!(view instanceof AppCompatSpinner)) {
            throw new RuntimeException("Trying to bind using " + getClass().getSimpleName() + " on " + view);
        }

        JSONObject source = binding.getSource();
        if (source != null) {
            JSONObject sourceConfig = source.optJSONObject("config");
            // "config" may be an inline object, which is serialised, or a string; when it is
            // missing, optString gives an empty string.
            String config = sourceConfig == null ? source.optString("config") : sourceConfig.toString();

            AppCompatSpinner spinnerView = (AppCompatSpinner) view;
            SpinnerViewAdapter spinnerViewAdapter = new SpinnerViewAdapter(context, config, ValueResolver.getValue(context, source, content));
            spinnerView.setAdapter(spinnerViewAdapter);

            // A result of -1 means no start index, so the spinner keeps the adapter's default
            // selection.
            int onStartIndex = spinnerViewAdapter.getOnStartIndex(context, content);
            if (onStartIndex != -1) {
                spinnerView.setSelection(onStartIndex);
            }
        }
        // Always returns null, as no bound value is reported.
        return null;
    }
}
