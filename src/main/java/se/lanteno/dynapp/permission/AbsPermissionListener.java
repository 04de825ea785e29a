/*
 * Base Dexter single-permission listener: subclasses handle the granted case, a denial goes to
 * PermissionHelper with the context and permission name given at construction, and a rationale
 * prompt lets the request carry on.
 */
package se.lanteno.dynapp.permission;

import android.content.Context;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public abstract class AbsPermissionListener implements PermissionListener {
    private final Context context;
    private final String permission;

    public AbsPermissionListener(Context context, String permission) {
        this.context = context;
        this.permission = permission;
    }


    @Override
    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
        PermissionHelper.permissionDenied(context, permission);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
        // No rationale is shown here; Dexter waits until the token is either continued or
        // cancelled.
        permissionToken.continuePermissionRequest();
    }

}
