package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.cell.dynamic.group.LoaderViewGroup;
import se.lanteno.dynapp.content.Content;

public class LoaderViewBinder implements ViewBinder {

    public static final String LOADING = "loading";
    public static final String ERROR = "error";

    /**
     * Binds the content to the supplied view in the specified context using the supplied binder.
     *
     * @param context Context that maps to the Activity associated with the view.
     * @param binder  ContentBinder to handle recursive bindings.
     * @param view    View to bind content to.
     * @param binding The binding defined in the configuration.
     * @param content Content from Binder context to extract values from.
     * @return The value of the content from which we try to resolve view attribute.
     */
    @Override
    public String bind(Context context, ContentBinder binder, View view, Binding binding, Content content) {
        String value = ValueResolver.getValue(context, binding.getSource(), content);

        // The view must be a LoaderViewGroup, otherwise this throws ClassCastException.
        LoaderViewGroup loaderViewGroup = (LoaderViewGroup) view;
        // Any value other than "loading" or "error", including null, shows the content.
        if (LOADING.equals(value)) {
            loaderViewGroup.showLoading();
        } else if (ERROR.equals(value)) {
            loaderViewGroup.showError();
        } else {
            loaderViewGroup.showContent();
        }
        return value;
    }
}
