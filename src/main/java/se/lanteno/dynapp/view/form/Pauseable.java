package se.lanteno.dynapp.view.form;

/**
 * Implemented by views that need to be told when they are paused.
 */
public interface Pauseable {
	/**
	 * This is called when the hosting screen pauses.
	 */
	public void pause();
}
