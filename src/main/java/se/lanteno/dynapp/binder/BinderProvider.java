/*
 * Supplies the ViewBinder that binds content to a given view.
 */
package se.lanteno.dynapp.binder;

import android.view.View;

public interface BinderProvider {
  public ViewBinder getBinder(View view);
}
