/*
 * Base for backend fragments: it appends the subclass layout inside the parent's content container
 * and hands the inflated view to onViewInflated. It also builds two ContentBinder instances from
 * the "bindings" and "itembindings" configuration arrays. The action's selection is captured once
 * in onCreate, and the binders are rebuilt when the group changes. Helpers read the backend name
 * and the item key from the configuration, with fixed defaults.
 */
package se.lanteno.dynapp.view.backend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.view.DynappBaseFragment;

public abstract class BaseFragment extends DynappBaseFragment {

    @SuppressWarnings("unused")
    private static final String TAG = BaseFragment.class.getSimpleName();


    private ContentBinder binder;
    private ContentBinder itemBinder;
    private Content selection;

    /**
     * Final so every subclass gets the same order: the parent body first, then getLayout()
     * appended as the last child of R.id.content, then onViewInflated, and finally
     * addHeaderAndFooter applied to the root.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Make sure to call super to initiate/inflate the body
        final View root = super.onCreateView(inflater, container, savedInstanceState);

        // Get the main content container.
        final ViewGroup dynappLayout = (ViewGroup) root.findViewById(R.id.content);
        // Inflate this view's root.
        final View accountRoot = inflater.inflate(getLayout(), dynappLayout, false);
        // Add this view roots.
        dynappLayout.addView(accountRoot, dynappLayout.getChildCount());
        onViewInflated(accountRoot, savedInstanceState);
        return addHeaderAndFooter(root);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDynappAction() must be available by onCreate; the selection is read once here and not
        // refreshed later.
        selection = getDynappAction().getSelectionAsContent();
        // Init the binders
        updateBinders();
    }

    /**
     * Prepare the binder
     */
    private void updateBinders() {
        JSONObject config = getConfiguration();
        // A missing configuration gives empty binding arrays; both binders take the fragment's
        // origin affinity.
        binder = new ContentBinder(config != null ? config.optJSONArray("bindings") : new JSONArray());
        binder.setOriginAffinity(getOriginAffinity());

        itemBinder = new ContentBinder(config != null ? config.optJSONArray("itembindings") : new JSONArray());
        itemBinder.setOriginAffinity(getOriginAffinity());
    }

    protected Content getSelection() {
        return this.selection;
    }

    public ContentBinder getItemBinder() {
        return itemBinder;
    }

    public ContentBinder getBinder() {
        return binder;
    }

    protected String getBackend() {
        JSONObject config = getConfiguration();
        // Falls back to "default" when the configuration or its "backend" key is missing.
        return config != null && config.optString("backend", null) != null ? config.optString("backend") : "default";
    }

    @Override
    protected String getItemContentKey() {
        JSONObject json = getConfiguration();
        // Items are read under "items" unless "itemcontentkey" is configured.
        return json == null ? "items" : json.optString("itemcontentkey", "items");
    }

    @Override
    public void onGroupChanged(String group) {
        super.onGroupChanged(group);
        // Binders are rebuilt after the group changes so they reflect getConfiguration() at that
        // point.
        updateBinders();
    }

    protected JSONArray arrayFromConfiguration(String key) {
        JSONObject json = getConfiguration();
        return json == null ? null : json.optJSONArray(key);
    }

    /**
     * @return the layout id
     */
    protected abstract int getLayout();

    /**
     * The content root view has been inflated.
     *
     * @param root the root view
     */
    protected abstract void onViewInflated(View root, Bundle savedInstanceState);

}
