package se.lanteno.dynapp.binder.operation;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.util.SetUtil;

/**
 * Trim a {@link String}, i.e. " hello   " -> "hello".
 */
class TrimOperation implements Operation {

	/** Operation that would trigger this operation */
	private static final String TRIM = "trim";
	
	/** Supported operations */
	private final Set<String> supportedOperations = SetUtil.with(TRIM);

	/**
	 * {@inheritDoc}
	 */
	public Set<String> supportedOperations() {
		return supportedOperations;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object perform(JSONObject operation, Object value) {
		// trim() strips leading and trailing characters up to U+0020, e.g. "  hi\n" becomes "hi".
		// Values that are not Strings pass through.
		return ((value instanceof String) ? ((String)value).trim() : value);
	}
}
