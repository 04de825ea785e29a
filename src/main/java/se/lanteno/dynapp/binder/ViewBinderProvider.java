/*
 * Maps view classes to ViewBinder instances and picks the binder for a given view. The constructor
 * fills the map with built-in entries for framework and support widgets and the library's own
 * views. register adds or replaces entries, for example from a subclass. getBinder tries the
 * view's exact class first, then each superclass, and then any registered class or interface the
 * view is an instance of.
 */
package se.lanteno.dynapp.binder;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.cell.dynamic.PositionView;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionViewGroup;
import se.lanteno.dynapp.cell.dynamic.content.DynappRadioButton;
import se.lanteno.dynapp.cell.dynamic.group.LoaderViewGroup;
import se.lanteno.dynapp.cell.dynamic.group.MenuAnchorViewGroup;

public class ViewBinderProvider implements BinderProvider {

    private static final String TAG = ViewBinderProvider.class.getSimpleName();

    /**
     * Entries are keyed by exact Class objects, and HashMap gives no defined order for the
     * instance-check fallback in getBinder.
     */
    private Map<Class, ViewBinder> binders = new HashMap<>();

    public ViewBinderProvider() {
        binders.put(TextView.class, new TextViewBinder());
        binders.put(ImageView.class, new ImageViewBinder());
        binders.put(CollectionViewGroup.class, new CollectionViewBinder());
        binders.put(ProgressBar.class, new ProgressBarBinder());
        binders.put(PositionView.class, new PositionViewBinder());
        binders.put(LoaderViewGroup.class, new LoaderViewBinder());
        binders.put(SwitchCompat.class, new CompoundButtonViewBinder());
        // The three toggle widgets each get their own CompoundButtonViewBinder instance of the
        // same binder type.
        binders.put(DynappRadioButton.class, new CompoundButtonViewBinder());
        binders.put(AppCompatCheckBox.class, new CompoundButtonViewBinder());
        binders.put(AppCompatSpinner.class, new SpinnerViewBinder());
        binders.put(MenuAnchorViewGroup.class, new MenuAnchorViewBinder());
    }

    /**
     * Null arguments are ignored with a warning, and an existing entry for the same class is
     * replaced.
     */
    protected void register(Class view, ViewBinder binder) {
        if (view == null || binder == null) {
            Log.w(TAG, "Can not add view: " + view + " with binder: " + binder);
            return;
        }

        if (binders.containsKey(view)) {
            Log.d(TAG, "Overriding view: " + view);
        }

        binders.put(view, binder);
    }

    @Override
    public ViewBinder getBinder(View view) {
        // Use exact match or try superclasses/interfaces
        ViewBinder binder = binders.get(view.getClass());
        // The nearest registered ancestor wins. A plain Button extends TextView, so it finds the
        // TextView binder on the first step, while a subclass of AppCompatCheckBox stops at
        // AppCompatCheckBox before reaching TextView.
        for (Class c = view.getClass().getSuperclass(); binder == null && c != null; c = c.getSuperclass()) {
            binder = binders.get(c);
        }
        if (binder == null) {
            // This pass covers registered interfaces and any class missed above. With several
            // matches, HashMap iteration order decides which one is chosen.
            Set<Map.Entry<Class, ViewBinder>> entries = binders.entrySet();
            for (Map.Entry<Class, ViewBinder> entry : entries) {
                if (entry.getKey().isInstance(view)) {
                    binder = entry.getValue();
                    break;
                }
            }
        }

        // The result is null when nothing matches, so callers must handle a view type with no
        // binder.
        return binder;
    }
}
