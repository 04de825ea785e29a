package se.lanteno.dynapp.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import se.lanteno.dynapp.R;

/**
 * Tells the user that a permission was denied and offers the app's settings page, where it can be
 * granted.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static void permissionDenied(final Context context, String permission) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.permission_denied_title));
        // Only the camera has its own message; for other permissions the title stands alone.
        if (Manifest.permission.CAMERA.equals(permission)) {
            dialogBuilder.setMessage(context.getString(R.string.permission_denied_message_camera));
        }
        dialogBuilder.setPositiveButton(context.getString(R.string.settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package" scheme with this app's package name opens this app's own
                        // details page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        // The Context may not be an Activity, and starting an activity
                        // from a non-Activity Context needs NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
        // A null listener makes Cancel just close the dialog.
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), null);
        dialogBuilder.show();
    }
}
