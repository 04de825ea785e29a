/*
 * Checks that the configuration comes from the built-in asset properties until a dynapp.properties
 * file appears in the files directory, and that the data URL is then built from that file's
 * baseurl, app and group. It also checks that a registered listener is called once per real
 * change, and once more when the built-in configuration is restored.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void changedConfigNotifiesAndRestoreBringsBuiltInBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String builtIn = AppConfig.readAppConfig(context).getBaseUrl();
        assertEquals(AppConfig.readFromAssetsDynappProperties(context).getBaseUrl(), builtIn);
        // A one-element array is the counter, because a lambda may only capture effectively final
        // locals but may change an array's element.
        final int[] calls = {0};
        AppConfig.registerAppConfigChangedListener(() -> calls[0]++);

        Files.write(new File(context.getFilesDir(), "dynapp.properties").toPath(),
                "baseurl=http://127.0.0.1:1/x\napp=a\ngroup=g\n".getBytes());
        assertEquals("http://127.0.0.1:1/x/apps/a/groups/g/data/", AppConfig.readAppConfig(context).getDataUrl(""));
        // Reading again with the same file is not a change, so the count must still be one.
        AppConfig.readAppConfig(context);
        assertEquals(1, calls[0]);

        AppConfig.restoreBuiltInAppConfiguration(context);
        assertEquals(2, calls[0]);
        // Reading the restored configuration adds no call, so the count stays at two.
        assertEquals(builtIn, AppConfig.readAppConfig(context).getBaseUrl());
        assertEquals(2, calls[0]);
    }
}
