/*
 * Methods for a document store: initialise it, read its stored last value, apply pending updates
 * from a configuration, and create a content provider over its data.
 */
package se.lanteno.dynapp.store;

import android.content.Context;

import se.lanteno.dynapp.content.DynappContentProvider;

public interface DocumentStore {

	public abstract void init(Context context);

	public abstract String getLast(StoreConfiguration configuration);

	public abstract void update(StoreConfiguration configuration) throws Exception;

	public abstract DynappContentProvider createDocumentProvider(Context context, StoreConfiguration configuration);

}
