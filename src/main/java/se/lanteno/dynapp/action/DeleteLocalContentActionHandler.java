/*
 * Handles delete-local-content by removing the entry whose id is the action parameter from the
 * ContentModificationStore singleton.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.store.ContentModificationStore;
import se.lanteno.dynapp.util.SetUtil;

public class DeleteLocalContentActionHandler extends BaseActionHandler {
    public static final String DELETE_LOCAL_CONTENT = "delete-local-content";

    private static final Set<String> supportedActions = SetUtil.with(DELETE_LOCAL_CONTENT);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        boolean ok;
        String id = action.getParameter();
        // Only a null id is rejected; an empty id is still passed to delete and reported as
        // handled.
        if (id == null) {
            ok = false;
        } else {
            ContentModificationStore.getInstance().delete(id);
            ok = true;
        }
        return ok;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }
}
