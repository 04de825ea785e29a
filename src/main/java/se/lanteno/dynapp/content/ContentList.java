/*
 * Indexed, sized sequence of Content items that can also be given as a JSON array.
 */
package se.lanteno.dynapp.content;

import org.json.JSONArray;

public interface ContentList {
	Content get(int index);

	JSONArray toJsonArray();

	int size();
}
