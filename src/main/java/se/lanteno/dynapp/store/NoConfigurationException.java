package se.lanteno.dynapp.store;

import java.io.IOException;

/**
 * Exception thrown when no configuration is present.
 * 
 */
public class NoConfigurationException extends IOException {
	
	public NoConfigurationException() { }
	/**
	 * Takes over the message and cause of the given exception, not the exception itself as cause.
	 */
	public NoConfigurationException(Exception e) {
		super(e.getMessage());
		this.initCause(e.getCause());
	}
}
