package se.lanteno.dynapp.binder.operation;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.util.SetUtil;

/**
 * Make lower case {@link String}.
 */
class LowerCaseOperation implements Operation {

	/** Operation that would trigger this operation */
	private static final String LOWERCASE = "lowercase";
	
	/** Supported operations */
	private final Set<String> supportedOperations = SetUtil.with(LOWERCASE);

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
		// toLowerCase() without an argument uses the default locale, so results can differ by
		// device language. Values that are not Strings pass through unchanged.
		return ((value instanceof String) ? ((String)value).toLowerCase() : value);
	}
}
