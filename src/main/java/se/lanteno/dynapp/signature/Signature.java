/*
 * Holds raw signature bytes, which SignatureVerifier in this package reads directly.
 */
package se.lanteno.dynapp.signature;

public class Signature {

    protected final byte[] signature;

    public Signature(byte[] signature) {
        this.signature = signature;
    }
}
