package se.lanteno.dynapp.activity;

/**
 * Implemented by activities that can close their menu drawer on request.
 */
public interface DrawerHandler {
	/**
	 * Should do nothing when the drawer is already closed.
	 */
	public void closeDrawerIfOpened();
}
