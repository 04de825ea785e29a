/*
 * Creates a CollectionViewGroup for a collection cell and configures it from the JSON
 * configuration through CollectionViewAttributes, using the theme from ThemeBuilder. Of the other
 * inputs only attachedLayout is used; the builder, parent and cell position are ignored.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;

/**
 * Builder class for {@link CollectionViewGroup}s, applying {@link CollectionViewAttributes}
 * from the configuration.
 *
 */
public class CollectionViewBuilder implements ViewBuilder {

    @Override
    public View createView(
            CellBuilder builder,
            Context context,
            JSONObject configuration,
            ViewGroup parent,
            ViewGroup.LayoutParams attachedLayout,
            int cellPosition) throws InvalidCellConfigurationException {
        // create the collection view group and apply the configured attributes
        View collectionView = new CollectionViewGroup(context);
        // The attributes are built on each call, so a forced default row or column count set by
        // apply never carries over between views.
        CollectionViewAttributes collectionViewAttributes = new CollectionViewAttributes(context, configuration);
        collectionViewAttributes.apply(collectionView, attachedLayout, ThemeBuilder.getInstance(context));
        return collectionView;
    }
}
