package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.content.Content;

/**
 * Providers pick an implementation by view class, and one implementation may serve several
 * classes.
 */
public interface ViewBinder {
    /**
     * Bind the view using the {@code binding} and the {@code data}.
     * @param context     The Context
     * @param contentBinder Binder of this content
     * @param view        The view to bind
     * @param binding     The {@link se.lanteno.dynapp.Binding} for this view
     * @param data        The content to use when resolving the binding source
     */
    String bind(Context context, ContentBinder contentBinder, View view, Binding binding, Content data);
}
