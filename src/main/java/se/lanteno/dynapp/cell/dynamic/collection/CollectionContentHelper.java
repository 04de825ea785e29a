package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.DynappContentProvider;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.content.JSONContentList;
import se.lanteno.dynapp.content.NoValueException;
import se.lanteno.dynapp.util.ConfigUtil;

/**
 * Handles content of a {@link CollectionPresenter}
 */
public class CollectionContentHelper {

	public static final String TAG = CollectionContentHelper.class.getSimpleName();
	private ContentList contentArray;
	private Content mainContent;

	/**
	 * Update content list and main content from a {@link DynappContentProvider}
	 * @param ctx               context to resolve data bindings
	 * @param content           content as json array, json object or reference to provided content
	 * @param contentProvider   externally controlled {@link DynappContentProvider} to fetch data.
	 * @param config            configuration for list, using the item content key to identify the collection content
	 */
	public void updateContent(Context ctx, String content, DynappContentProvider contentProvider, JSONObject config) {
		// Both fields are cleared first, so a call that fails to parse or resolve leaves the
		// helper empty rather than holding the previous content.
		contentArray = null;
		mainContent = null;
		if (content != null) {
			// check if the content should be resolved from a binding
			try {
				// A string that is not a JSON object throws here and falls through unchanged; only
				// an object with both "type" and "value" is treated as a binding.
				JSONObject testForSource = new JSONObject(content);
				if (testForSource.has("type") && testForSource.has("value")) {
					String tmpContent = ValueResolver.getValue(ctx, testForSource, null);
					if (tmpContent != null) {
						// A binding that resolves to null keeps the original string, which then
						// goes through the prefix checks below.
						content = tmpContent;
					}
				}
			} catch (JSONException e) {
				// content is not a binding object, use it as it is
			}
			// The first character picks the format: "[" is a bare item list, "{" is main content
			// holding the list, anything else is a provider key.
			if (content.startsWith("[")) {
				try {
					contentArray = new JSONContentList(new JSONArray(content));
				} catch (JSONException e) {
					Log.e(TAG, "Can not read content", e);
				}
			} else if (content.startsWith("{")) {
				try {
					JSONObject jsonObject = new JSONObject(content);
					mainContent = new JSONContent(jsonObject);
					// The list sits under the configured item content key; when that key is
					// missing, main content is kept but the list stays null.
					JSONArray jsonArray = jsonObject.optJSONArray(ConfigUtil.getItemContentKey(config));
					if (jsonArray != null) {
						contentArray = new JSONContentList(jsonArray);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Can not read content", e);
				}
			} else {
				try {
					// A provider key is localized before lookup, so the same key can fetch
					// different content per locale.
					content = ValueResolver.localize(content);
					Object providedContent = contentProvider.getContent(content);
					if (providedContent instanceof Content) {
						mainContent = (Content) providedContent;
						// Provided content may come back as a whole content object with a nested
						// list, or as a list alone.
						contentArray = ((Content) providedContent).getObjects(ConfigUtil.getItemContentKey(config));
					} else if (providedContent instanceof ContentList) {
						contentArray = (ContentList) providedContent;
					}
				} catch (IOException e) {
					Log.e(TAG, "Could not load content", e);
				} catch (NoValueException e) {
					// A missing item list is only logged as a warning; whatever main content was
					// already set is kept.
					Log.w(TAG, "No items in content", e);
				}
			}
		}
	}

	/**
	 * Get the content list of the collection items.
	 * @return	last contents fetched with {@link #updateContent(Context, String, DynappContentProvider, JSONObject)}
	 */
	public ContentList getContentList() {
		return contentArray;
	}

	/**
	 * Get the main content.
	 * @return	last contents fetched with {@link #updateContent(Context, String, DynappContentProvider, JSONObject)}
	 */
	public Content getContent() {
		return mainContent;
	}
}
