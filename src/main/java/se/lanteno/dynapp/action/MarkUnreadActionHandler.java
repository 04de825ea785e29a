/*
 * Marks the item whose id is the action parameter as unread in the UnreadCountManager for the
 * context.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UnreadCountManager;
import se.lanteno.dynapp.util.SetUtil;

public class MarkUnreadActionHandler extends BaseActionHandler {

    public static final String MARK_UNREAD = "mark-unread";

    private static final Set<String> supportedActions = SetUtil.with(MARK_UNREAD);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        boolean ok;
        // A null or empty id is rejected with false before the manager is touched.
        if (!TextUtils.isEmpty(action.getParameter())) {
            UnreadCountManager.getInstance(context).markItemUnread(action.getParameter());
            ok = true;
        } else {
            ok = false;
        }
        return ok;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }
}
