/*
 * Serves content by id from a DataProvider bound to a random group id made per instance. register
 * hooks this object into DataProvider change events for that group, and forget removes it. On a
 * change the DataProvider is rebuilt and the listener told. Ids ending in .json, in any case, are
 * parsed as a JSON object and then as an array; other ids return the raw string.
 */
package se.lanteno.dynapp.content;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.OnGroupChanged;

public class DefaultContentProvider implements DynappContentProvider, OnGroupChanged {
	private final String groupId;
	private final Context context;
	private DataProvider provider;
	private OnGroupChanged listener;

	public DefaultContentProvider(Context context) {
		groupId = UUID.randomUUID().toString();
		this.context = context;
		this.provider = new DataProvider(context, groupId);
	}

	@Override
	public void register(OnGroupChanged listener) {
		this.listener = listener;
		DataProvider.register(context, this, groupId);
	}

	@Override
	public void forget() {
		DataProvider.remove(context, groupId);
		listener = null;
	}

	@Override
	public boolean available(String contentId) {
		return provider.available(contentId);
	}

	@Override
	public Object getContent(String contentId) throws IOException {
		Object contentObject;
		if (contentId == null) {
			contentObject = null;
		} else {
			String contents = provider.getString(contentId);
			contentObject = contents;
			if (contentId.toLowerCase().endsWith(".json")) {
				try {
					Content c = new JSONContent(contents);
					contentObject = c;
				} catch (JSONException ex) {
					try {
						ContentList l = new JSONContentList(contents);
						contentObject = l;
					} catch (JSONException ex2) {
						// When neither parse works, the error from the object attempt is the one
						// wrapped, not the array error.
						throw IO.newIOException(ex);
					}
				}
			}
		}
		return contentObject;
	}

	@Override
	public void onGroupChanged(String group) {
		provider = new DataProvider(context, groupId);
		if (listener != null) {
			// The listener gets an empty group name rather than the group passed in.
			listener.onGroupChanged("");
		}
	}

	@Override
	public Uri getUri(String name) throws IOException {
		return provider.getUri(name);
	}
}
