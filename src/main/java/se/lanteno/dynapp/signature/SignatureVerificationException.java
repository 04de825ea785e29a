/*
 * IOException for failed or impossible signature checks, optionally keeping the underlying
 * exception as its cause.
 */
package se.lanteno.dynapp.signature;

import java.io.IOException;

public class SignatureVerificationException extends IOException
{
    public SignatureVerificationException(String message) {
        super(message);
    }

    public SignatureVerificationException(Exception ex) {
        super(ex.getMessage());
        initCause(ex);
    }
}
