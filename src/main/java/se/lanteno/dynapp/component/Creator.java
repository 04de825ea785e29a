/*
 * Factory for a named object, used to register and lazily build components.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

public interface Creator<T> {

    String name();
    T create(Context context);

}
