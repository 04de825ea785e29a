/*
 * Encrypts byte arrays with AES in CBC mode and stores them as Base64 strings in the private
 * shared preferences file named by PERSISTDATA, and reverses this on read. The AES key is derived
 * with PBKDF2 from the installation identifier given by AppConfig and a random salt that
 * getOctetSalt creates once and keeps in the same file under "a". encryptAndPersist and
 * decryptAndGet each rebuild the key through getKey, so stored data stays readable only while both
 * the identifier and the saved salt are unchanged. Each realm has its own IV and ciphertext
 * entries, and every crypto failure is logged and swallowed.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.integralblue.httpresponsecache.compat.libcore.io.Base64;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Persists encrypted data in the shared preferences
 */

public class DynappPersistEncrypt implements PersistEncrypted {

    private final static String TAG = DynappPersistEncrypt.class.getSimpleName();
    /**
     * Name of the preferences file that holds the salt and the IV and ciphertext entries of all
     * realms.
     */
    public final static String PERSISTDATA = "persdata";

    /**
     * Returns the 8-byte salt, creating it on first use. If "a" is absent, SecureRandom fills new
     * bytes, which are Base64-encoded and committed synchronously, so later calls decode the same
     * value. If SHA1PRNG is unavailable, the error is logged, nothing is stored and null is
     * returned.
     */
    private byte[] getOctetSalt(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PERSISTDATA, Context.MODE_PRIVATE);

        byte[] salt = null;
        if (!sp.contains("a")) {
            try {
                SecureRandom saltgen = SecureRandom.getInstance("SHA1PRNG");

                salt = new byte[8];
                saltgen.nextBytes(salt);
                String strSalt;

                strSalt = Base64.encode(salt);

                sp.edit().putString("a", strSalt).commit();
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "No algorithm", e);
            }
        } else {
            String strSalt = sp.getString("a", "thisiswrong");
            salt = Base64.decode(strSalt.getBytes());
        }

        return salt;
    }

    /**
     * Derives the AES key with PBKDF2WithHmacSHA1 over pwd and the stored salt, using 65536
     * iterations and a 256-bit output. The same pwd and salt always give the same key, which is
     * what lets decryptAndGet rebuild the key that was used for encryption.
     */
    private SecretKey getKey(Context c, String pwd) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeySpec ks;
        SecretKeyFactory skf;

        skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        ks = new PBEKeySpec(pwd.toCharArray(), getOctetSalt(c) /* salt */, 65536 /* iterations */, 256 /* keylen */);

        SecretKey sk = skf.generateSecret(ks);
        // Rewraps the derived bytes as an "AES" SecretKeySpec, so the cipher gets a key typed for
        // AES rather than one carrying the PBKDF2 algorithm name.
        sk = new SecretKeySpec(sk.getEncoded(), "AES");

        return sk;
    }

    @Override
    public void encryptAndPersist(Context c, String realm, byte[] toEncrypt) {
        String strIvec, strCipherText;

        // The installation identifier is the PBKDF2 password, so encryption and decryption must
        // both read the same value.
        AppConfig appConfig = new AppConfig(c);
        String key = appConfig.getInstallationIdentifier();

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Create a new, random initialization vector
            cipher.init(Cipher.ENCRYPT_MODE, getKey(c, key));

            // init was given no IV, so the provider chose a random one; it is read back here
            // because decryption needs it.
            AlgorithmParameters ap = cipher.getParameters();

            IvParameterSpec ivParams = ap.getParameterSpec(IvParameterSpec.class);

            byte[] ivec = ivParams.getIV();

            byte[] cipherText = cipher.doFinal(toEncrypt);

            strIvec = Base64.encode(ivec);
            strCipherText = Base64.encode(cipherText);

            SharedPreferences sp = c.getSharedPreferences(PERSISTDATA, Context.MODE_PRIVATE);

            // Example: realm "notes" writes "notesIV" and "notestext", replacing any earlier pair
            // for that realm; commit writes synchronously.
            sp.edit().putString(realm + "IV", strIvec).putString(realm + "text", strCipherText).commit();

        } catch (NoSuchAlgorithmException e) {
            // On any exception, control leaves before the commit, so nothing is written and
            // earlier data for the realm stays as it was.
            Log.e(TAG, "No algorithm", e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid KeySpec", e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "No such padding", e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid Key", e);
        } catch (InvalidParameterSpecException e) {
            Log.e(TAG, "Invalid parameter spec", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "Bad padding", e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "Illegal block size", e);
        }
    }

    @Override
    public byte[] decryptAndGet(Context c, String realm) {
        String strIvec, strCipherText;

        SharedPreferences sp = c.getSharedPreferences(PERSISTDATA, Context.MODE_PRIVATE);

        // Only the IV entry is checked; a realm that was never written returns null without
        // deriving a key.
        if (!sp.contains(realm + "IV"))
            return null;

        AppConfig appConfig = new AppConfig(c);
        String key = appConfig.getInstallationIdentifier();

        strIvec = sp.getString(realm + "IV", "dummy");
        strCipherText = sp.getString(realm + "text", "dummy");

        byte[] ivec = Base64.decode(strIvec.getBytes());
        byte[] cipherText = Base64.decode(strCipherText.getBytes());

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Rebuilds the key from the same identifier and salt and reuses the stored IV. If the
            // identifier or the salt has changed, the rebuilt key differs and the original bytes
            // cannot be recovered.
            cipher.init(Cipher.DECRYPT_MODE, getKey(c, key), new IvParameterSpec(ivec));

            byte[] decrypted = cipher.doFinal(cipherText);

            return decrypted;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No algorithm", e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid KeySpec", e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "No such padding", e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid Key", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "Bad padding", e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "Illegal block size", e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "Invalid algorithm parameter", e);
        }

        // Reached only after one of the crypto exceptions above has been logged.
        return null;
    }

}
