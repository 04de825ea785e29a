/*
 * A ValueException subtype, optionally wrapping a cause exception.
 */
package se.lanteno.dynapp.content;

public class InvalidTypeException extends ValueException {
	public InvalidTypeException() {}

	public InvalidTypeException(Exception ex) {
		super(ex);
	}

}
