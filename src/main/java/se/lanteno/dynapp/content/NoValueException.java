/*
 * ValueException thrown for a missing or unreadable value, with an optional message or cause.
 */
package se.lanteno.dynapp.content;

public class NoValueException extends ValueException {

	public NoValueException() {}

	public NoValueException(String message) {
        super(message);
    }

    public NoValueException(Exception ex) {
		super(ex);
	}

}
