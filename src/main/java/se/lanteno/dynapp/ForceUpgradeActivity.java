/*
 * Screen for getting a newer app version, with the version and download URL taken from intent
 * extras. Its button opens a market URI in a store app or asks Upgrade to download the file.
 * Progress, readiness and failure arrive as local broadcasts handled by broadcastReceiver.
 * onResume registers the receiver and picks the starting state from UpgradeService.downloading and
 * from whether the upgrade file already exists; onPause unregisters it. When the app's own package
 * is replaced, the optional follow-up intent is started and the screen closes.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.lanteno.dynapp.util.TextUtil;

public class ForceUpgradeActivity extends Activity {
    private final static String TAG = ForceUpgradeActivity.class.getSimpleName();

    private Button button;
    private TextView message;
    private String url;
    private String version;
    private ProgressBar progressBar;

    private TextView progressLabel;
    /**
     * True between onResume and onPause, so other code in the package can tell whether this screen
     * is in the foreground.
     */
    protected static boolean isInForeground;
    private TextView appName;

    public static final String VERSION = "se.lanteno.dynapp.Version";

    public static final String DOWNLOAD_URL = "se.lanteno.dynapp.DownloadUrl";

    private static final String ACTION_PREFIX = "se.lanteno.dynapp.";

    /**
     * Extra key for a Parcelable Intent that is started once this package has been replaced.
     */
    public static final String UPGRADED_DONE_INTENT = ACTION_PREFIX + "UpgradedDoneIntent";

    /**
     * Registered only while resumed, so broadcasts sent while paused are not seen here; onResume
     * rebuilds the state instead.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("se.lanteno.dynapp.DownloadingUpgrade")) {
                button.setVisibility(View.GONE);
                int progress = intent.getIntExtra("se.lanteno.dynapp.progress", 0);
                // A total of -1, which is also the default when the extra is missing, means the
                // size is unknown and the bar goes indeterminate. Otherwise the label shows both
                // counts in readable units and the bar uses total as its maximum.
                int total = intent.getIntExtra("se.lanteno.dynapp.total", -1);
                progressBar.setVisibility(View.VISIBLE);
                if (total == -1) {
                    progressBar.setIndeterminate(true);
                } else {
                    progressLabel.setVisibility(View.VISIBLE);
                    progressLabel.setText(TextUtil.readableSize(progress) + " / " + TextUtil.readableSize(total));
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(total);
                    progressBar.setProgress(progress);
                }
            } else if (action.equals("se.lanteno.dynapp.UpgradeAvailable")) {
                showInstallButton();
            } else if (action.equals("se.lanteno.dynapp.UpgradeFailed")) {
                showRetryButton(intent);
            } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                Uri d = intent.getData();
                // The data of a package-replaced broadcast is a package URI whose scheme-specific
                // part is the package name, so only this app's own replacement is acted on.
                if (getPackageName().equals(d.getSchemeSpecificPart())) {
                    Intent i = (Intent)getIntent().getParcelableExtra(UPGRADED_DONE_INTENT);
                    if (i != null) {
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                            Log.e(TAG, "Could not start activity from intent: " + ex.getMessage(), ex);
                        }
                    }
                    finish();
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(se.lanteno.dynapplibrary.R.layout.force_upgrade_activity);
        button = (Button)findViewById(se.lanteno.dynapplibrary.R.id.button);
        progressBar = (ProgressBar)findViewById(se.lanteno.dynapplibrary.R.id.progress);
        progressLabel = (TextView)findViewById(se.lanteno.dynapplibrary.R.id.progress_label);
        message = (TextView)findViewById(se.lanteno.dynapplibrary.R.id.message);

        appName = (TextView) findViewById(se.lanteno.dynapplibrary.R.id.appName);
        appName.setText(getApplicationInfo().loadLabel(getPackageManager()));

        Intent intent = getIntent();
        version = intent.getStringExtra(VERSION);
        url = intent.getStringExtra(DOWNLOAD_URL);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // UpgradeService.downloading is a shared static flag; a click while a download
                // runs only logs.
                if (UpgradeService.downloading) {
                    Log.d(TAG, "Already downloading");
                } else {
                    Uri uri = Uri.parse(url);
                    button.setVisibility(View.GONE);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    // A market URI is handed to whatever app handles ACTION_VIEW for it; any other
                    // scheme is downloaded through Upgrade.
                    if (uri.getScheme().equals("market")) {
                        Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                        downloadIntent.setData(uri);
                        startActivity(downloadIntent);
                    } else {
                        Log.d(TAG, "Requesting download");
                        Upgrade.downloadUpgrade(ForceUpgradeActivity.this, url, version);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, createIntentFilter());
        isInForeground = true;
        // Resuming during a download shows a determinate bar, and the next progress broadcast sets
        // its maximum and position.
        if (UpgradeService.downloading) {
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
        } else if (Upgrade.getAppUpgradeFile(this, version).exists()) {
            showInstallButton();
        } else {
            showDownloadButton();
        }
    }

    private void showDownloadButton() {
        button.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressLabel.setVisibility(View.GONE);
        button.setText(se.lanteno.dynapplibrary.R.string.dynapp_download_button);
    }

    private void showRetryButton(Intent i) {
        progressLabel.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        button.setText(se.lanteno.dynapplibrary.R.string.dynapp_retry_button);
        button.setVisibility(View.VISIBLE);
        message.setText(i.getStringExtra("se.lanteno.dynapp.message"));
    }

    private void showInstallButton() {
        progressLabel.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        button.setText(se.lanteno.dynapplibrary.R.string.dynapp_install_upgrade_button);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Covers the four actions that onReceive handles.
     */
    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("se.lanteno.dynapp.DownloadingUpgrade");
        intentFilter.addAction("se.lanteno.dynapp.UpgradeFailed");
        intentFilter.addAction("se.lanteno.dynapp.UpgradeAvailable");
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        return intentFilter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
