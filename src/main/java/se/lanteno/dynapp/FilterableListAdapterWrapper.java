package se.lanteno.dynapp;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps an adapter that is not Filterable (such as an animation decorator) so the list adapter
 * stays Filterable: filtering goes to the given Filterable, everything else to the wrapped
 * adapter.
 */
public class FilterableListAdapterWrapper extends BaseAdapter implements WrapperListAdapter, Filterable {

    private final ListAdapter wrapped;
    private final Filterable filterable;

    public FilterableListAdapterWrapper(ListAdapter wrapped, Filterable filterable) {
        this.wrapped = wrapped;
        this.filterable = filterable;
    }

    @Override
    public Filter getFilter() {
        return filterable.getFilter();
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    /**
     * Observers are registered with the wrapped adapter, so the change is announced there.
     */
    @Override
    public void notifyDataSetChanged() {
        if (wrapped instanceof BaseAdapter) {
            ((BaseAdapter) wrapped).notifyDataSetChanged();
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped.getView(position, convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }
}
