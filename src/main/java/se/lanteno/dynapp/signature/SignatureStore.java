/*
 * Keeps base64 signatures keyed by URL in a private SharedPreferences file, through one
 * process-wide instance. Writes go straight to disk unless beginTransaction has opened an editor.
 * While it is open, setSignature, removeSignature and clear only stage their changes.
 * endTransaction commits those changes only if setTransactionSuccessful was called first.
 * bootStrap replaces all stored entries with the pairs of a JSON object inside one such
 * transaction.
 */
package se.lanteno.dynapp.signature;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureStore {

    public static final String SIGNATURE_STORE = "SignatureStore";
    /**
     * Created lazily under the class lock and bound to the application context, so holding it does
     * not keep an activity alive.
     */
    private static SignatureStore instance;

    private final SharedPreferences store;
    private SharedPreferences.Editor transaction;
    private boolean transactionSuccessful;

    synchronized public static SignatureStore getInstance(Context context) {
        if (null == instance)
            instance = new SignatureStore(context);
        return instance;
    }

    public void bootStrap(JSONObject signatures) throws JSONException {
        // Wiped with an immediate commit before the transaction opens, so URLs absent from the
        // JSON object do not survive.
        store.edit().clear().commit();
        Iterator<?> keys = signatures.keys();

        beginTransaction();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = signatures.getString(key);
            setSignature(key, value);
        }
        setTransactionSuccessful();
        endTransaction();
    }

    private SignatureStore(Context context) {
        store = context.getApplicationContext().
                getSharedPreferences(SIGNATURE_STORE, Context.MODE_PRIVATE);
    }

    synchronized public void beginTransaction() {
        // Transactions cannot nest; endTransaction must reset the editor before another one
        // begins.
        if (null != transaction)
            throw new IllegalStateException("Transaction already begun");
        this.transaction = store.edit();
    }

    public void setTransactionSuccessful() {
        this.transactionSuccessful = true;
    }

    synchronized public void endTransaction() {
        // Without setTransactionSuccessful the staged edits are dropped. Either way the flag and
        // editor are reset so a new transaction can start.
        if (transactionSuccessful && transaction != null)
            transaction.commit();
        this.transactionSuccessful = false;
        this.transaction = null;
    }

    public void clear() {
        if (transaction != null)
            transaction.clear();
        else
            store.edit().clear().commit();
    }

    public Signature getSignature(String url) throws SignatureVerificationException {
        // A URL with no entry becomes a SignatureVerificationException rather than a null
        // Signature.
        String signature = store.getString(url, null);
        if (null == signature)
            throw new SignatureVerificationException("Signature missing for " + url);
        // Base64.decode throws IllegalArgumentException if the stored text is not valid base64.
        return new Signature(Base64.decode(signature, Base64.NO_PADDING));
    }

    public String getBase64Signature(String url) {
        return store.getString(url, null);
    }

    public void setSignature(String url, String base64) {
        if (transaction != null)
            transaction.putString(url, base64);
        else
            store.edit().putString(url, base64).commit();
    }

    public void removeSignature(String url) {
        if (transaction != null)
            transaction.remove(url);
        else
            store.edit().remove(url).commit();
    }
}
