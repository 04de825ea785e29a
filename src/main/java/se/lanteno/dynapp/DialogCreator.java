/*
 * Builds a support-library DialogFragment for a given Action.
 */
package se.lanteno.dynapp;

import android.support.v4.app.DialogFragment;

public interface DialogCreator
{
  public DialogFragment create( Action action );
}
