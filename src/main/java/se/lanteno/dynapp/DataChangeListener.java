/*
 * Callback whose refresh receives an integer operation code and a name.
 */
package se.lanteno.dynapp;

public interface DataChangeListener
{
  public void refresh( int op, String name );
}
