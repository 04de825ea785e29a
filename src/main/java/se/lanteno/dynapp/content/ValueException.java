/*
 * Checked base for content lookup failures, created empty, with a message or with a cause.
 */
package se.lanteno.dynapp.content;

public class ValueException extends Exception {
	public ValueException() {}

    public ValueException(String message) {
        super(message);
    }

    public ValueException(Exception ex) {
		super(ex);
	}
}
