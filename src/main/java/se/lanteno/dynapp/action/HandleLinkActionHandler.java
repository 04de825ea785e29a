/*
 * Hands the action parameter to the LinkHandler instance for the context, which redirects the
 * link.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.binder.LinkHandler;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Handler for actions matching one of the constants:
 * <ul>
 * <li><code>HANDLE_LINK</code></li>
 * </ul>
 */
public class HandleLinkActionHandler extends BaseActionHandler {
    public static final String HANDLE_LINK = "handle-link";

    private static final Set<String> supportedActions = SetUtil.with(HANDLE_LINK);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        LinkHandler.instance(context).redirectLink(context, action.getParameter());
		// Always reports handled; whether the link actually opened is not checked here.
		return true;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }
}
