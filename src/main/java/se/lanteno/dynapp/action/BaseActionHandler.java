/*
 * Shared base for action handlers, which match action names against each subclass's
 * supportedActions set. The string-based handle overloads wrap their arguments into an Action
 * through Action.Builder and call buildAndHandle. The final handle(Context, Action) filters out
 * null, empty or unsupported action names before it delegates to the subclass's checkedHandle.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandler;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.content.Content;

/**
 * Base class for action handlers
 */
public abstract class BaseActionHandler implements ActionHandler {

    @Override
    public boolean canHandle(Context context, String action) {
        return supportedActions().contains(action);
    }

    @Override
    public boolean handle(Context context, String action, Serializable parameter, Serializable content, String title, Bundle extra) {
        // Delegates with a null affinity, so the builder keeps whatever affinity it has by
        // default.
        return handle(context, action, null, parameter, content, title, extra);
    }

    @Override
    public final boolean handle(Context context, Action action) {
        boolean ok = false;
        if (action != null && !TextUtils.isEmpty(action.getAction()) && supportedActions().contains(action.getAction())) {
            ok = checkedHandle(context, action);
        }
        return ok;
    }

    @Override
    public boolean handle(Context context, String action, ViewAffinity affinity, Serializable parameter, Serializable content, String title, Bundle extra) {
        Content localContent = null;
        // A content argument that is not a Content instance is dropped, so action, parameter and
        // title are resolved without content data.
        if (content instanceof Content) {
            localContent = (Content) content;
        }

        // The parameter must be a String or null; any other Serializable makes this cast throw
        // ClassCastException.
        Action.Builder builder = new Action.Builder()
                .setAction(context, action, localContent)
                .setParameter(context, (String) parameter, localContent)
                .setTitle(context, title, localContent)
                .setExtra(extra);
        if(affinity != null) {
            builder.setAffinity(affinity);
        }
        return builder.buildAndHandle(context);
    }

    /**
     * Checks performed and ensured in this base class:
     * <ul>
     *      <li>That the supported action matches</li>
     * </ul>
     *
     * @param context
     * @param action
     * @return performed operation
     */
    protected abstract boolean checkedHandle(Context context, Action action);
}
