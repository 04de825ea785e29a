/*
 * Checked exception carrying a message and its underlying cause.
 */
package se.lanteno.dynapp.cell.dynamic;

public class ViewInflateException extends Exception
{
    public ViewInflateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
