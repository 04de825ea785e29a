/*
 * Works out the section heading for a content item from the section, sectionkey and
 * sectionfallback configuration entries.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.NoValueException;

public class SectionOrganizer {

	private static final String TAG = SectionOrganizer.class.getSimpleName();

	private Context context;

	private JSONObject section;
	private String sectionKey;
	private JSONObject fallback;

	public SectionOrganizer(Context context, JSONObject configuration) {
		this.context = context;

		section = configuration.optJSONObject("section");
		sectionKey = configuration.optString("sectionkey");

		fallback = resolveSectionFallback(configuration);
	}

	/**
	 * Tries the section object first, otherwise the content's sectionkey field. If that throws
	 * NoValueException, the fallback is resolved instead, and a null result from either path
	 * becomes the section_fallback_value string resource.
	 */
	public String getSectionValue(Content content) {
		String section;

		try {

			if (this.section != null) {
				section = ValueResolver.getValue(context, this.section, content);
			} else {
				section = content.getString(sectionKey);
			}
		} catch (NoValueException e) {
			section = ValueResolver.getValue(context, fallback, content);
		}

		if (section == null) {
			section = context.getResources().getString(R.string.section_fallback_value);
			Log.i(TAG, "Using default fallback value for section");
		}

		return section;
	}

	public boolean shouldUseSections() {
		// Sections apply when a non-empty sectionkey or a section object is configured.
		return !TextUtils.isEmpty(sectionKey) || this.section != null;
	}

	protected JSONObject resolveSectionFallback(JSONObject configuration) {
		// A missing sectionfallback key gives null here rather than an empty string.
		String section = configuration.optString("sectionfallback", null);
		return ValueResolver.convertSourceFormat(section);
	}
}
