package se.lanteno.dynapp.signature;

import android.content.Context;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * Checks the data against its signature as it is read. Reading the end of a stream whose
 * signature does not match throws {@link SignatureVerificationException}.
 */
public class SignatureInputStream extends FilterInputStream {

    private final SignatureVerifier verifier;

    /**
     * The verifier is set up before any byte is read, so nothing read escapes the check.
     */
    public SignatureInputStream(Context context, InputStream in, Signature signature) throws IOException {
        super(in);
        try {
            verifier = new SignatureVerifier(context, signature);
        } catch (GeneralSecurityException e) {
            // Key or algorithm set-up failures surface as the same exception as a bad signature.
            throw new SignatureVerificationException(e);
        }
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b == -1) {
            // The end of the stream is the only point where the whole content has been seen and
            // can be verified.
            verifier.verify();
        } else {
            // read() returns 0-255 or -1. The cast turns it back into the byte that was read.
            verifier.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        if (n == -1) {
            verifier.verify();
        } else {
            // Only the n bytes actually read are fed, and n may be less than count.
            verifier.update(buffer, offset, n);
        }
        return n;
    }

    /**
     * Bytes read again after a reset would be verified twice.
     */
    @Override
    public boolean markSupported() {
        return false;
    }
}
