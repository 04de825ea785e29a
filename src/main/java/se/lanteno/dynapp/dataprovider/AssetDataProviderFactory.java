/*
 * Factory that hands out an AssetsDataProvider for the given context.
 */
package se.lanteno.dynapp.dataprovider;

import android.content.Context;

import se.lanteno.dynapp.AssetsDataProvider;
import se.lanteno.dynapp.DataProvider;

public class AssetDataProviderFactory implements DataProviderFactory {
    @Override
    public DataProvider newInstance(Context context) {
        return new AssetsDataProvider(context);
    }

    /**
     * The group is ignored, so this does the same as the one-argument overload.
     */
    @Override
    public DataProvider newInstance(Context context, String group) {
        return newInstance(context);
    }
}
