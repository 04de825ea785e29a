/*
 * Extends the app's launcher activity so each creation also starts GCM registration when no id is
 * stored.
 */
package se.lanteno.dynapp.gcm;

import android.os.Bundle;

public class LauncherActivity extends se.lanteno.dynapp.LauncherActivity {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			GCMHelper.registerIfNeeded(this);
		}
	}
