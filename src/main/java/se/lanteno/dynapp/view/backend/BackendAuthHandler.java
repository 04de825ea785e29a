/*
 * Keeps Basic-auth credentials per realm in a process-wide singleton backed by encrypted storage.
 * Each lookup first checks an in-memory map; on a miss it loads the realm's bytes through
 * PersistEncrypted, decodes them and caches the result. setCredential updates the map at once and
 * writes the encoded bytes on a background AsyncTask. As a BackendAuthListener it receives what
 * BackendAuthDialog collects and stores it unless the realm is null. Stored bytes are three
 * length-prefixed strings in the order domain, username, password.
 */
package se.lanteno.dynapp.view.backend;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.integralblue.httpresponsecache.compat.libcore.io.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import se.lanteno.dynapp.PersistEncrypted;
import se.lanteno.dynapp.PersistEncryptedFactory;

/**
 * BackendAuthHandler for BasicAuthentication purposes, singleton.
 * 
 */

public class BackendAuthHandler implements BackendAuthListener {

  /**
   * Created once with the first caller's context; later context arguments to getInstance are
   * ignored.
   */
  private static BackendAuthHandler handler = null;

  // Cache all used realms in hashmap
  private HashMap<String, Credential> realmsdata;

  private static final String TAG = BackendAuthHandler.class.getSimpleName();

  private Context context;

  private BackendAuthHandler(Context context) {
    realmsdata = new HashMap<String, BackendAuthHandler.Credential>();
    this.context = context;

  }

  public static BackendAuthHandler getInstance(Context context) {
    if (handler == null) {
      handler = new BackendAuthHandler(context);
    }
    return handler;
  }

  /**
   * Returns false when storage has nothing for the realm. Misses are not cached, so each query for
   * an unknown realm goes back to storage.
   */
  private boolean loadRealm(String realm) {
    Boolean ret = false;

    long start = System.currentTimeMillis();
    PersistEncrypted persister = PersistEncryptedFactory.getInstance(context);
    byte[] cred = persister.decryptAndGet(context, realm);

    if (cred != null) {
      Credential credential = new Credential();
      // Undecodable data is only logged, yet the entry is still cached and true returned; a
      // truncated record leaves its unread fields null.
      credential.readCredentials(cred);

      realmsdata.put(realm, credential);
      long end = System.currentTimeMillis() - start;
      Log.i(TAG, "Time to load cred:" + end);

      ret = true;
    }

    return ret;
  }

  /**
   * Return true if we have that realm
   */
  public boolean hasRealm(String realm) {
    boolean ret = false;

    if (realmsdata.containsKey(realm)) {
      ret = true;
    } else {
      ret = loadRealm(realm);
    }

    return ret;
  }

  public Credential getCredential(String realm) {

    Credential ret = null;
    // hasRealm loads the realm into the map as a side effect, so the get that follows finds it.
    if (hasRealm(realm)) {
      ret = realmsdata.get(realm);
    }

    return ret;
  }

  public Header getHeader(String realm) {
    Credential cred = getCredential(realm);
    // If we don't have stored credentials, create array with empty string
    if (cred == null) {
      // Empty fields still produce a header, whose decoded content is just the separators "\:".
      cred = new Credential();
      cred.domain = "";
      cred.username = "";
      cred.password = "";
    }

    String base64cred = Base64.encode((cred.domain + "\\" + cred.username + ":" + cred.password).getBytes());
    BasicHeader header = new BasicHeader("Authorization", "Basic " + base64cred);
    
    return header;
  }

  public class Credential {
    public String domain;
    public String username;
    public String password;

    private String fromBytes2String(DataInputStream inStream) throws IOException {
      String ret = null;

      // A two-byte length prefix, then that many bytes, decoded as UTF-8.
      int length = inStream.readShort();
      byte[] tmp = new byte[length];
      // A short read means the stored record is shorter than its prefix says.
      if (inStream.read(tmp) < length) {
        throw new IOException("Unexpected end of buffer");
      }
      ret = new String(tmp, "UTF-8");

      return ret;
    }

    public void readCredentials(byte[] data) {

      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
      DataInputStream bytestream = new DataInputStream(byteArrayInputStream);

      try {
        domain = fromBytes2String(bytestream);
        username = fromBytes2String(bytestream);
        password = fromBytes2String(bytestream);
      } catch (IOException e) {
        Log.e(TAG, "Could not read credentials", e);

      }
    }

    /**
     * Mirrors readCredentials field by field. Domain "D", user "ab" and an empty password give 9
     * bytes: 00 01 'D' 00 02 'a' 'b' 00 00.
     */
    public byte[] getCredentials() {
      ByteArrayOutputStream bytearraystream = new ByteArrayOutputStream();
      DataOutputStream bytestream = new DataOutputStream(bytearraystream);

      byte[] ret = null;
      try {
        bytestream.writeShort(domain.getBytes().length);
        bytestream.write(domain.getBytes());

        bytestream.writeShort(username.getBytes().length);
        bytestream.write(username.getBytes());

        bytestream.writeShort(password.getBytes().length);
        bytestream.write(password.getBytes());

        // Stays null if writing fails.
        ret = bytearraystream.toByteArray();

      } catch (IOException e) {
        Log.e(TAG, "Could not create or write credentials", e);
      }

      return ret;
    }
  }

  public void setCredential(String realm, Credential credential) {

    // The map is updated before persisting, so reads see the new credential at once, even before
    // the background write ends.
    realmsdata.put(realm, credential);

    // Encoding runs on the caller's thread; only encryption and storage happen in the background.
    PersistJob job = new PersistJob(context, realm, credential.getCredentials());

    AsyncTask<PersistJob, Void, Void> persistTask = new AsyncTask<PersistJob, Void, Void>() {
      @Override
      protected Void doInBackground(PersistJob... params) {
        PersistJob persistJob = params[0];

        PersistEncrypted persister = PersistEncryptedFactory.getInstance(context);
        persister.encryptAndPersist(persistJob.context, persistJob.realm, persistJob.data);

        return null;
      }
    };

    // Nothing waits on the task or checks a result.
    persistTask.execute(job);

  }

  /**
   * Carries the context, realm and encoded bytes into the AsyncTask's doInBackground.
   */
  private static class PersistJob {
    public byte[] data;
    public String realm;
    public Context context;

    public PersistJob(Context context, String realm, byte[] data) {
      this.context = context;
      this.realm = realm;
      this.data = data;
    }
  }

  @Override
  public void sendingCredential(String domain, String username, String password, String realm) {
    // If no realm, we canceled
    if (realm != null) {
      Credential cred = new Credential();
      cred.domain = domain;
      cred.password = password;
      cred.username = username;

      setCredential(realm, cred);
    }
  }

  @Override
  public String getDomain(String realm) {
    // "" rather than null when no credential exists, which the dialog reads as an unknown,
    // editable domain.
    String ret = "";

    Credential cred = getCredential(realm);
    if (cred != null) {
      ret = cred.domain;
    }

    return ret;
  }

  @Override
  public String getUsername(String realm) {
    String ret = "";

    Credential cred = getCredential(realm);
    if (cred != null) {
      ret = cred.username;
    }

    return ret;
  }

}
