package se.lanteno.dynapp.binder.operation;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.util.SetUtil;

/**
 * Make upper case {@link String}.
 */
class UpperCaseOperation implements Operation {
	
	/** Operation that would trigger this operation */
	private static final String UPPERCASE = "uppercase";
	
	/** Supported operations */
	private final Set<String> supportedOperations = SetUtil.with(UPPERCASE);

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
		// toUpperCase() uses the default locale, so output for a letter such as "i" depends on the
		// device language. Values that are not Strings pass through.
		return ((value instanceof String) ? ((String)value).toUpperCase() : value);
	}
}
