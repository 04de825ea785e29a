package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionAvailabilityTest {

    @Test
    public void phoneActionIsRefusedUntilAnActivityCanDial() {
        Application app = RuntimeEnvironment.getApplication();
        ActionHandler handler = ActionHandlerFactory.getInstance(app);
        assertFalse(handler.canHandle(app, "phone"));
        assertFalse(handler.handle(app, new Action.Builder().setAction("phone").setParameter("123").build(app)));

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")), dialer);

        assertTrue(handler.canHandle(app, "phone"));
        assertTrue(handler.handle(app, new Action.Builder().setAction("phone").setParameter("123").build(app)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals(Uri.parse("tel:123"), started.getData());
    }
}
