/*
 * Source of content by id: registration for change callbacks, detaching, an availability check,
 * loading, and URI lookup.
 */
package se.lanteno.dynapp.content;

import android.net.Uri;

import java.io.IOException;

import se.lanteno.dynapp.OnGroupChanged;

public interface DynappContentProvider {
	void register(OnGroupChanged listener);
    void forget();
    boolean available(String contentId);
    Object getContent(String contentId) throws IOException;
	Uri getUri(String contentId) throws IOException;
}
