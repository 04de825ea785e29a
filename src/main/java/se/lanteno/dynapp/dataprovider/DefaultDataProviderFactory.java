/*
 * Factory that creates plain DataProvider objects, passing the group straight to the DataProvider
 * constructor when one is given.
 */
package se.lanteno.dynapp.dataprovider;

import android.content.Context;

import se.lanteno.dynapp.DataProvider;

public class DefaultDataProviderFactory implements DataProviderFactory {
    @Override
    public DataProvider newInstance(Context context) {
        return new DataProvider(context);
    }

    @Override
    public DataProvider newInstance(Context context, String group) {
        return new DataProvider(context, group);
    }
}
