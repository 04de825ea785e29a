/*
 * Checked exception for a cell or view configuration that cannot be prepared or built, with an
 * optional cause.
 */
package se.lanteno.dynapp.cell.dynamic;

public class InvalidCellConfigurationException extends Exception {
    public InvalidCellConfigurationException(String message) {
        super(message);
    }

    public InvalidCellConfigurationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
