/*
 * Callback invoked on a back press, returning a boolean result to its caller.
 */
package se.lanteno.dynapp;

public interface OnBackPressedListener
{
	public boolean onBackPressed();
}
