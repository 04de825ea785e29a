package se.lanteno.dynapp.binder.operation;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs registered operations on a value. This class can perform operations
 * on any kind of object as long as the {@link Operation} performing the operation
 * can handle it. Otherwise value will be returned unchanged.
 */
public class ValueOperation implements Operation {

	public static final String TAG = ValueOperation.class.getSimpleName();
	
	/** The shared instance of value operation performers to use when in need */
	private static final ValueOperation instance = new ValueOperation();
	
	/** Map of all operations */
	private Map<String, Operation> operations = new HashMap<String, Operation>();

	/**
	 * Private constructor.
	 */
	private ValueOperation() {
		// Registration order matters only when two operations claim the same name: the one
		// registered later replaces the earlier one.
		register(new LowerCaseOperation());
		register(new UpperCaseOperation());
		register(new TrimOperation());
		register(new Base64EncodeOperation());
		register(new Base64DecodeOperation());
		register(new URLEncodeOperation());
		register(new URLDecodeOperation());
	}
	
	/** 
	 * Accessor to shared instance.
	 * @return the shared instance
	 */
	public static ValueOperation getInstance() {
		return instance;
	}
	
	/**
	 * Maps every name the operation supports to it. An existing name is overwritten, and the map
	 * is not synchronized.
	 */
	public void register(Operation operation) {
		for(String operationName : operation.supportedOperations()) {
			operations.put(operationName, operation);
		}
	}
	
	public Set<String> supportedOperations() {
		// Returns the live key set of the registry, so it reflects later register calls.
		return operations.keySet();
	}
	
	/**
	 * Perform the operation named in the description on the value.
	 * @param operation and optional arguments in JSON format
	 * @param value to manipulate
	 * @return value after performed operation
	 */
	public Object perform(JSONObject operation, Object value) {
		try {
			// The "operation" key is required. If it is missing, the JSONException is caught and
			// the value is returned unchanged.
			String operationName = operation.getString("operation");
			Operation operator = operations.get(operationName);
			// Unknown names are logged and skipped rather than failing, so the value passes
			// through untouched.
			if(operator != null) {
				value = operator.perform(operation, value);
			} else {
				Log.w(TAG, "Unsupported operation " + operationName);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Operation undefined in " + operation, e);
		}
		return value;
	}
	
	/**
	 * Perform operations needed for value, check all {@link Operation}s.
	 * @param operations and optional arguments in JSON format
	 * @param value to manipulate
	 * @return value after performed operations
	 */
	public Object performAll(JSONArray operations, Object value) {
		// Operations are applied in array order, each one to the result of the previous, e.g.
		// ["trim","uppercase"] turns " a " into "A". An entry that is not an object is skipped.
		for(int i = 0; i < operations.length(); i++) {
			try {
				JSONObject operation = operations.getJSONObject(i);
				value = perform(operation, value);
			} catch (JSONException e) {
				Log.e(TAG, "");
			}
		}
		return value;
	}
}
