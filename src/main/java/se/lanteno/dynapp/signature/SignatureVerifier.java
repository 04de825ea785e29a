/*
 * Checks SHA1withRSA signatures against an X.509 certificate that is read once from the app's
 * assets and cached statically for all instances. An instance built with a Signature works in
 * streaming mode: update feeds message bytes, and verify compares the accumulated data with the
 * stored signature bytes. verify(byte[], Signature) checks a whole message with a fresh engine, so
 * it also works on instances built without a signature.
 */
package se.lanteno.dynapp.signature;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureVerifier {

    public static final String CONTENT_SIGNER_CERTIFICATE_FILE = "content-signer-certificate.pem";
    private final java.security.Signature verifier;
    /**
     * Filled by the first constructor call; later instances reuse it without reading the asset
     * again.
     */
    private static X509Certificate server = null;
    private final se.lanteno.dynapp.signature.Signature signature;
    /**
     * A JCA verify resets the engine, so calling it twice would check an empty message and fail.
     * This flag makes repeat calls return early, and every update clears it.
     */
    private boolean hasVerified = false;

    public SignatureVerifier(Context context)
            throws IOException, GeneralSecurityException
    {
        loadServerCert(context);
        this.signature = null;
        // With a null verifier, all streaming methods throw IllegalStateException.
        this.verifier = null;
    }

    public SignatureVerifier(Context context, se.lanteno.dynapp.signature.Signature signature)
            throws IOException, GeneralSecurityException
    {
        loadServerCert(context);
        this.signature = signature;
        this.verifier = java.security.Signature.getInstance("SHA1withRSA");
        // initVerify with a certificate takes the public key from it.
        this.verifier.initVerify(server);
    }

    public void update(final byte[] message) throws SignatureVerificationException {
        update(message, 0, message.length);
    }

    public void update(final byte[] message, int offset, int len) throws SignatureVerificationException {
        if (null == verifier)
            throw new IllegalStateException("Streaming mode not available without signature in constructor.");
        try {
            this.verifier.update(message, offset, len);
            hasVerified = false;
        } catch (SignatureException ex) {
            throw new SignatureVerificationException(ex);
        }
    }

    public void update(final byte data) throws SignatureVerificationException {
        if (null == verifier)
            throw new IllegalStateException("Streaming mode not available without signature in constructor.");
        try {
            this.verifier.update(data);
            hasVerified = false;
        } catch (SignatureException ex) {
            throw new SignatureVerificationException(ex);
        }
    }

    public void verify() throws SignatureVerificationException {
        if (null == verifier)
            throw new IllegalStateException("Streaming mode not available without signature in constructor.");
        try {
            if (!hasVerified) {
                if (!verifier.verify(signature.signature))
                    throw new SignatureVerificationException("Failed to verify signature");
                hasVerified = true;
            }
        } catch (SignatureException ex) {
            throw new SignatureVerificationException(ex);
        }
    }

    private static void loadServerCert(Context context)
            throws IOException, GeneralSecurityException
    {
        if (null == server) {
            // The BC provider is requested by name; if it is not registered, getInstance throws
            // NoSuchProviderException.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");
            AssetManager assets = context.getAssets();
            InputStream in = assets.open(CONTENT_SIGNER_CERTIFICATE_FILE);
            server = (X509Certificate) certificateFactory.generateCertificate(in);
        }
    }

    public void verify(final byte[] message, Signature signature)
            throws SignatureVerificationException
    {
        try {
            // A local engine leaves any streaming state in this instance untouched.
            java.security.Signature verifier = java.security.Signature.getInstance("SHA1withRSA");
            verifier.initVerify(server);
            verifier.update(message);
            if (!verifier.verify(signature.signature))
                throw new GeneralSecurityException("Failed to verify signature");
        } catch (Exception ex) {
            throw new SignatureVerificationException(ex);
        }
    }

}
