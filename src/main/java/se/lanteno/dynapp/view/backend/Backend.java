/*
 * Parses a backend configuration and then adds headers to outgoing HTTP requests. The constructor
 * reads a JSON object for url, type, headers, realm, handlesauth and timeout; if the text is not
 * valid JSON, the whole string becomes the URL. Each request is passed to one of two preprocess
 * overloads, one for Apache HttpRequestBase and one for HttpURLConnection, and both apply the same
 * three steps in order. First come the AppConfig proxy-auth and installation-id headers, for the
 * dynappdataobject type only. Next come the configured headers, with values resolved through
 * ValueResolver. Last is a Basic auth header from BackendAuthHandler when this backend handles
 * auth and a credential exists for its realm.
 */
package se.lanteno.dynapp.view.backend;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;

/**
 * Backend configuration and processing class
 *
 */
public class Backend {
  private String url;
  private Backend.Type type;
  private Content content;
  private JSONObject headers;
  private int timeout;
  private String realm = "";
  private boolean handlesAuth = false;

  private static final String TAG = Backend.class.getSimpleName();

  public static final String TIMEOUT = "timeout";
  public static final String DYNAPP_DATA_OBJECT = "dynappdataobject";

  private enum Type { DEFAULT, DYNAPP_DATA_OBJECT };

  // Constructor, will parse configuration string and setup configured backend
  public Backend(String backendConf, Content content) {
    this.content = content;
    try {
      JSONObject backendObj = new JSONObject(backendConf);
      // getString throws when "url" is absent, which also lands in the catch, so the entire JSON
      // text is used as the URL and every other field keeps its initial value: null headers, empty
      // realm, no auth handling, timeout 0.
      this.url = backendObj.getString("url");
      // optString gives "" for a missing type, so any value other than "dynappdataobject" selects
      // DEFAULT.
      if (DYNAPP_DATA_OBJECT.equals(backendObj.optString("type"))) {
        this.type = Backend.Type.DYNAPP_DATA_OBJECT;
      } else {
        this.type = Backend.Type.DEFAULT;
      }
      headers = backendObj.optJSONObject("headers");
      realm = backendObj.optString("realm");
      handlesAuth = backendObj.optBoolean("handlesauth", false);
      // Zero when the key is absent or not numeric.
      this.timeout = backendObj.optInt(TIMEOUT, 0);
    } catch (JSONException e) {
      // We cannot initialize JSONOBject, just use url
      this.url = backendConf;
      this.type = Backend.Type.DEFAULT;
    }
  }

  public String getRealm() {
    return realm;
  }

  /**
   * Return if this backend handles auth itself.
   */
  public boolean getHandlesAuth() {
    return handlesAuth;
  }

  /**
   * Construct URL
   */
  public String getUrl(JSONObject source) {
    // Plain concatenation with no separator added: base "base" and path "/items" give
    // "base/items", and a missing path gives the base URL unchanged.
    return url + source.optString("path", "");
  }

  public String getUrl(String path) {
    return url + path;
  }

  public int getTimeout() {
    return this.timeout;
  }

  public void preprocess(Context ctx, HttpRequestBase request) {
    if (Backend.Type.DYNAPP_DATA_OBJECT == type) {
      try {
        // If reading the app config fails, the error is only logged and the configured and auth
        // headers are still added.
        AppConfig config = AppConfig.readAppConfig(ctx);
        // Proxy auth header
        request.addHeader(config.getProxyAuth());
        // Installation Id header
        request.addHeader(config.getInstallationId());
      } catch (IOException e) {
        Log.e(TAG, "Failed to add proxy authorization", e);
      }
    }
    // Add additional headers
    if (headers != null) {
      Iterator<String> keys = headers.keys();
      // A header whose value cannot be read as a string is logged and skipped, and the remaining
      // keys are still processed.
      while (keys.hasNext()) {
        String key = keys.next();
        try {
          String valueStr = headers.getString(key);
          // The configured value is passed through ValueResolver with this backend's content
          // before it is sent.
          String value = ValueResolver.getValue(ctx, valueStr, content);
          // addHeader appends rather than replaces, so a name already on the request ends up
          // twice.
          request.addHeader(new BasicHeader(key, value));
        } catch (JSONException e) {
          Log.e(TAG, "Failed to add header", e);
        }
      }
    }

    // The auth header is added whenever handlesauth is true, with or without a "headers" object.
    if (getHandlesAuth() && BackendAuthHandler.getInstance(ctx).hasRealm(getRealm())) {
      request.addHeader(BackendAuthHandler.getInstance(ctx).getHeader(getRealm()));
    }

  }

  /**
   * Same steps as the Apache overload. HttpURLConnection rejects addRequestProperty with
   * IllegalStateException once connected, so this must run before the connection is opened.
   */
  public void preprocess(Context ctx, HttpURLConnection request) throws IllegalStateException {
    if (Backend.Type.DYNAPP_DATA_OBJECT == type) {
      try {
        AppConfig config = AppConfig.readAppConfig(ctx);
        // Proxy auth header
        Header proxyHeader = config.getProxyAuth();
        request.addRequestProperty(proxyHeader.getName(), proxyHeader.getValue());
        // Installation Id header
        Header installIdHeader = config.getInstallationId();
        request.addRequestProperty(installIdHeader.getName(), installIdHeader.getValue());
      } catch (IOException e) {
        Log.e(TAG, "Failed to add proxy authorization", e);
      }
    }
    // Add additional headers
    if (headers != null) {
      Iterator<String> keys = headers.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        try {
          String valueStr = headers.getString(key);
          String value = ValueResolver.getValue(ctx, valueStr, content);
          request.addRequestProperty(key, value);
        } catch (JSONException e) {
          Log.e(TAG, "Failed to add header", e);
        }
      }      
    }
    // Handle auth header if needed.
    if (getHandlesAuth() && BackendAuthHandler.getInstance(ctx).hasRealm(getRealm())) {
      Header authHeader = BackendAuthHandler.getInstance(ctx).getHeader(getRealm());
      request.addRequestProperty(authHeader.getName(), authHeader.getValue());
    }
  }
}
