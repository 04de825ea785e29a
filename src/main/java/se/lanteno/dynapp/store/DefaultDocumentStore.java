/*
 * Default DocumentStore that keeps no state between calls. Each call builds a new StoreUpdater for
 * the given configuration. update streams the configured updates file through DefaultUpdateParser,
 * and getLast reads the stored last value back through the same kind of updater.
 */
package se.lanteno.dynapp.store;

import android.content.Context;

import se.lanteno.dynapp.content.DynappContentProvider;

public class DefaultDocumentStore implements DocumentStore {

	private final Context context;

	public DefaultDocumentStore(Context context) {
		this.context = context.getApplicationContext();
	}
	
	@Override
	public void init(Context context) {
		// Nothing to initialise.
	}


	@Override
	public String getLast(StoreConfiguration configuration) {
		StoreUpdater updater = new StoreUpdater(context, configuration);
		return updater.getLast();
	}


	@Override
	public void update(StoreConfiguration configuration) throws Exception {
		AbstractUpdateParser parser = new DefaultUpdateParser();
		StoreUpdater updater = new StoreUpdater(context, configuration);
		parser.updateStore(context, updater, configuration);
	}


	@Override
	public DynappContentProvider createDocumentProvider(Context context, StoreConfiguration configuration) {
		// Uses the context passed in here rather than the stored one.
		return new DefaultDocumentStoreProvider(context, configuration);
	}
}
