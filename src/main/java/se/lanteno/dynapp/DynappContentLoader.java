/*
 * Base for content loaders: optional hooks before and after loading, with a progress bar shown by
 * default.
 */
package se.lanteno.dynapp;

public abstract class DynappContentLoader<ContentType> {
	public void onPreLoad() {
	}

	public void onLoaded(final ContentType content) {
	}

	public abstract ContentType loadContent();

	public boolean shouldShowProgressBar() {
		return true;
	}
}
