package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;

/**
 * A <code>BaseAdapter</code> that hosts the <code>Spinner</code> {@link View} contents using
 * the {@link CollectionController} to handle any updates to the content and configuration.
 * Bound to a {@link DynappSpinnerView}.
 * <p></p>
 * It also resolves the index configured for the spinner, typically using {@link #getOnStartIndex(Context, Content)}.
 *
 */
public class SpinnerViewAdapter extends BaseAdapter implements CollectionPresenter {

    private static final String DROPDOWN_CELL = "dropdowncell";
    private CollectionController controller;

    /**
     * Construct the {@link android.widget.Adapter} for a <code>Spinner</code>, synchronously creating the {@link CollectionController}.
     *
     * @param context           the context to resolve resources
     * @param config            configuration reference for the spinner, either a configuration resource name
     *                          or a configuration json string
     * @param collectionContent the current content in the collection
     */
    public SpinnerViewAdapter(Context context, String config, String collectionContent) {
        controller = new CollectionController(this, context, config, collectionContent);
    }

    /**
     * Release resources, most importantly to stop listening for configuration changes.
     */
    public void release() {
        // Stops configuration listening and frees the provider and cell layout handler held by the
        // controller.
        controller.releaseResources();
    }

    @Override
    public void reload() {
        notifyDataSetChanged();
    }

    @Override
    public void handleItemAction(int position) {
        // do nothing since selecting an item is default behavior for spinner
    }

    @Override
    public int getCount() {
        return controller.getContentList() != null ? controller.getContentList().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return controller.getContentList() != null ? controller.getContentList().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only called while getCount is above 0, which implies the content list is not null.
        Content cellContent = controller.getContentList().get(position);
        if (convertView == null) {
            // create default view assign it to cell
            convertView = controller.getView(cellContent, "cell", parent, R.layout.picker_cell);
        }
        // bind the content to the view using the spinnerview bind configuration
        controller.bindView(convertView, cellContent);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Content cellContent = controller.getContentList().get(position);
        if (convertView == null) {
            // create default view assign it to dropdowncell
            convertView = controller.getView(cellContent, DROPDOWN_CELL, parent, R.layout.celldefault);
        }
        // bind the content to the view using the spinnerview bind configuration
        controller.bindView(convertView, cellContent);
        return convertView;
    }

    /**
     * Get index from a row by comparing key and value.
     *
     * @param ctx        context to resolve index
     * @param rawContent content of the {@link DynappSpinnerView} or <code>null</code>
     * @return the selected index, or <code>-1</code> if non found
     */
    public int getOnStartIndex(Context ctx, Content rawContent) {
        JSONObject config = controller.getConfiguration();
        int onStartIndex = -1;
        if (config != null && controller.getContentList() != null) {
            String startkey = ValueResolver.getValue(ctx, config.optString("onstartkey"), rawContent);
            String startvalue = ValueResolver.getValue(ctx, config.optString("onstartvalue"), rawContent);
            // Both the key and the value must resolve to non-empty strings; otherwise no start
            // index is chosen.
            if (!TextUtils.isEmpty(startkey) && !TextUtils.isEmpty(startvalue)) {
                for (int i = 0; i < controller.getContentList().size(); i++) {
                    String value = controller.getContentList().get(i).optString(startkey);
                    // The first row whose value at startkey equals startvalue wins; with no match
                    // -1 is returned.
                    if (startvalue.equals(value)) {
                        onStartIndex = i;
                        break;
                    }
                }
            }
        }
        return onStartIndex;
    }
}
