/*
 * When opened as the root of its task, shows the splash layout, initializes Environment and starts
 * LauncherBootstrap; otherwise it just finishes.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.os.Bundle;

public class URLSchemeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            setContentView(R.layout.splash);
            Environment.init(this);
            new LauncherBootstrap(this).execute();
        } else {
            finish();
        }
    }
}
