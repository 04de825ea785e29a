package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Whether the device has an activity for the intent each action handler fires, so a handler can
 * refuse an action that would find no app to open.
 */
public final class Availability {

    private Availability() {
    }

    public static boolean canMakePhoneCall(Context context) {
        return resolves(context, Intent.ACTION_DIAL, "tel:");
    }

    public static boolean canSendSMS(Context context) {
        return resolves(context, Intent.ACTION_VIEW, "sms:");
    }

    public static boolean canSendEmail(Context context) {
        return resolves(context, Intent.ACTION_SENDTO, "mailto:");
    }

    public static boolean canOpenWeb(Context context) {
        return resolves(context, Intent.ACTION_VIEW, "http:");
    }

    public static boolean canProvideDirections(Context context) {
        return resolves(context, Intent.ACTION_VIEW, "http://maps.google.com/maps?daddr=");
    }

    private static boolean resolves(Context context, String action, String uri) {
        return new Intent(action, Uri.parse(uri)).resolveActivity(context.getPackageManager()) != null;
    }
}
