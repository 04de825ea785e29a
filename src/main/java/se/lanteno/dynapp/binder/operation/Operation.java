package se.lanteno.dynapp.binder.operation;

import java.util.Set;

import org.json.JSONObject;

/**
 * Operation to perform on some value, typically used by {@link ValueOperation}.
 */
public interface Operation {

	/**
	 * Check if an operation is supported?
	 * @return this set of supported operations
	 */
	public Set<String> supportedOperations();
	
	/**
	 * Performs value operation.
	 * @param operation and optional arguments in JSON format
	 * @param value to manipulate
	 * @return value after performed operation
	 */
	public Object perform(JSONObject operation, Object value);
}
