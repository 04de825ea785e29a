/*
 * Lookups pre-fill the auth dialog; sendingCredential returns entered values, with a null realm
 * meaning cancel.
 */
package se.lanteno.dynapp.view.backend;

/**
 * Listener interface for backend auth
 * 
 */
public interface BackendAuthListener {
  public void sendingCredential(String domain, String username, String password, String realm);

  public String getDomain(String realm);

  public String getUsername(String realm);
}
