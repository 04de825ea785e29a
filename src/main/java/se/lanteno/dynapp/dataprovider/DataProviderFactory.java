/*
 * Lets callers choose how DataProvider instances are created, with or without a group.
 */
package se.lanteno.dynapp.dataprovider;

import android.content.Context;

import se.lanteno.dynapp.DataProvider;

public interface DataProviderFactory {
    public DataProvider newInstance(Context context);
    public DataProvider newInstance(Context context, String group);
}
