/*
 * Callback receiving the name of a changed group; Localization uses it to reload its messages.
 */
package se.lanteno.dynapp;

public interface OnGroupChanged
{
	public void onGroupChanged(String group);
}
