/*
 * Wraps either an array or a list of Content. Each constructor sets exactly one of the two fields,
 * and every method checks which one is present.
 */
package se.lanteno.dynapp.content;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A {@link ContentList} backed by either an array or a list of {@link Content} objects.
 */
public final class DefaultContentList implements ContentList {

	final List<? extends Content> list;
	final Content[] array;

	public DefaultContentList(Content[] contentObjects) {
		array = contentObjects;
		list = null;
	}

	public DefaultContentList(List<? extends Content> contentObjects) {
		this.list = contentObjects;
		array = null;
	}

	@Override
	public JSONArray toJsonArray() {
		JSONArray array = new JSONArray();
		try {
			if (list != null) {
				for (Content content : list) {
					array.put(content.toJson());
				}
			} else {
				for (Content content : this.array) {
					array.put(content.toJson());
				}
			}
		} catch (JSONException e) {
			// If an item's toJson throws, the error is logged and the items converted so far are
			// returned.
			Log.e(DefaultContentList.class.getName(), "Failed to build array.", e);
		}
		return array;
	}

	@Override
	public Content get(int idx) {
		Content item = null;
		try {
			// An index outside the bounds yields null instead of an exception; an array index
			// error is also an IndexOutOfBoundsException.
			item = array != null ? array[idx] : list.get(idx);
		} catch(IndexOutOfBoundsException e) {
		}
		return item;
	}

	@Override
	public int size() {
		return array != null ? array.length : list.size();
	}

}
