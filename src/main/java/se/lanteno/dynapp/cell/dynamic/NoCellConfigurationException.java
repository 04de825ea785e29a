/*
 * Checked exception for a requested cell name that has no loaded configuration.
 */
package se.lanteno.dynapp.cell.dynamic;

public class NoCellConfigurationException extends Exception {
    public NoCellConfigurationException(String message) {
        super(message);
    }

    public NoCellConfigurationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
