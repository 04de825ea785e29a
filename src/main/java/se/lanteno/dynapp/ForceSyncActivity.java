/*
 * Shows a sync screen and starts an immediate sync, with itself as the listener for the result.
 * Status 0 or 1 relaunches the app's launch activity with a reload category. Any other status
 * restores the built-in app configuration, shows a failure toast and closes the screen.
 */
package se.lanteno.dynapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

public class ForceSyncActivity extends AppCompatActivity implements DataChangeListener {

    private final static String TAG = ForceSyncActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_configuration);
        SyncStart.checkNow(this, this);
    }

    @Override
    public void refresh(int status, String data) {
        switch (status) {
            default:
                Log.d(TAG, "Sync failed");
                AppConfig.restoreBuiltInAppConfiguration(this);
                Toast.makeText(this, "Failed to load application", Toast.LENGTH_LONG).show();
                finish();
                break;
            case 0:
            case 1:
                Log.d(TAG, "Sync completed, restarting.");
                restartApplication();
                break;
        }
    }

    private void restartApplication() {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // CLEAR_TOP removes activities above an existing instance of the launch activity; the
        // added RELOAD category is visible to the activity that receives the intent.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addCategory("se.lanteno.dynapp.category.RELOAD");
        startActivity(i);
        finish();
    }
}
