/*
 * Contract for the object that turns view names and Actions into Android views, fragments and
 * dialog fragments. It also reports which view names it supports, picks cell layouts by cell type
 * and template index, and gives a default ViewAffinity for each fragment name. The deprecated
 * methods take names and serialized data instead of an Action.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;

public interface UIBuilder {

    int getCellLayout(String cellType, int templateIndex);
    boolean canCreateView(Context context, String name);
    View createView(Context context, ViewGroup parent, String name, int layout, ContentBinder binder, Content content, JSONObject config);
    /**
     * Same as the overload above, with an extra column count.
     */
    View createView(Context context, ViewGroup parent, String name, int layout, ContentBinder binder, Content content, JSONObject config, int columns);
    DialogFragment createDialogFragment(Action action);
    Fragment createFragment(Action action);
    boolean isDialog(Action action);
    ViewAffinity defaultViewAffinity(String fragmentName);
    Set<String> supportedViews();

    boolean canHandleView(Context context, String name);
    @Deprecated
    DialogFragment createDialogFragment(String viewName, Serializable initialData, Serializable nextController);
    @Deprecated
    Fragment createFragment(String newFragmentName, Serializable controllerAndData, Serializable nextController, ViewAffinity viewStyle);
    @Deprecated
    View createView(Context context, ViewGroup parent, int layout, ContentBinder binder, Content content);
    @Deprecated
    View createView(Context context, ViewGroup parent, int layout, ContentBinder binder, Content content, JSONObject config);
    @Deprecated
    boolean isDialog(String view);
}
