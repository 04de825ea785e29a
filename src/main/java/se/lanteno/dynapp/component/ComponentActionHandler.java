/*
 * Routes actions named "system-component-" plus a component name to that component, fetched from
 * the shared component manager. The set of accepted action names is built once, at construction,
 * from the names the manager reports as available.
 */
package se.lanteno.dynapp.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.action.BaseActionHandler;

public class ComponentActionHandler extends BaseActionHandler {

    private static final String TAG = ComponentActionHandler.class.getSimpleName();
    private static final String SYSTEM_COMPONENT_PREFIX = "system-component-";

    private final HashSet<String> actions;

    public ComponentActionHandler(Context context) {
        Set<String> components = ComponentProviderFactory.getInstance(context).availableComponents();
        actions = new HashSet<String>();
        for(String component : components) {
            actions.add(SYSTEM_COMPONENT_PREFIX + component);
        }
    }

    @Override
    public boolean canHandle(Context context, String action) {
        return actions.contains(action);
    }

    /**
     * An unknown or uncreatable component yields false instead of an exception.
     */
    @Override
    protected boolean checkedHandle(Context context, Action action) {
        try {
            return ComponentProviderFactory.getInstance(context)
                    .getComponent(context, getComponentName(action))
                    .handle(context, action);
        } catch (UnknownComponentException e) {
            return false;
        }
    }

    @Override
    public Set<String> supportedActions() {
        return actions;
    }

    /**
     * Strips the prefix to get the component name, e.g. "system-component-location" gives
     * "location"; an empty action or one without the prefix throws UnknownComponentException.
     */
    private static String getComponentName(Action action) throws UnknownComponentException {
        String componentAction = action.getAction();
        if(TextUtils.isEmpty(componentAction) || !componentAction.startsWith(SYSTEM_COMPONENT_PREFIX)) {
            Log.w(TAG, "Can not handle action: " + action);
            throw new UnknownComponentException("The action " + action + " is not intended for component");
        }
        return componentAction.substring(SYSTEM_COMPONENT_PREFIX.length());
    }
}
