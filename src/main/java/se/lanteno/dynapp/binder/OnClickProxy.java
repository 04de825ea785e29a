/*
 * Acts as a view's only click listener, so that a listener set by a binder and a click event can
 * share one view. The proxy is stored in the view's tag under a resource id, and both static
 * setters find and change that same proxy. Once neither a listener nor event emission remains, the
 * proxy is detached and the view is made unclickable. On click it publishes a scene event named
 * after the view's string tag, then calls the listener.
 */
package se.lanteno.dynapp.binder;

import android.view.View;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.Scope;

public class OnClickProxy implements View.OnClickListener {

    private static final int ON_CLICK_LISTENER = R.id.onclickproxy;

    private View.OnClickListener listener;
    private boolean emitEvents;

    public OnClickProxy(View view) {
        this(view, false);
    }

    /**
     * Installs itself at once as the view's listener; callers must also store it in the tag, as
     * both setters do.
     */
    public OnClickProxy(View view, boolean emitEvents) {
        view.setOnClickListener(this);
        this.emitEvents = emitEvents;
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        OnClickProxy onClickProxy = (OnClickProxy) view.getTag(ON_CLICK_LISTENER);
        if (onClickProxy == null) {
            // Clearing a listener on a view with no proxy is a no-op, so no proxy is created just
            // to be removed.
            if (listener == null) {
                return;
            }
            onClickProxy = new OnClickProxy(view);
            view.setTag(ON_CLICK_LISTENER, onClickProxy);
        }
        onClickProxy.listener = listener;
        updateClickState(view, onClickProxy);
    }

    public static void setClickable(View view, boolean clickable) {
        OnClickProxy onClickProxy = (OnClickProxy) view.getTag(ON_CLICK_LISTENER);
        if (onClickProxy == null) {
            if (!clickable) {
                return;
            }
            // Created with emission already on, matching the clickable flag set just after.
            onClickProxy = new OnClickProxy(view, true);
            view.setTag(ON_CLICK_LISTENER, onClickProxy);
        }
        onClickProxy.emitEvents = clickable;
        updateClickState(view, onClickProxy);
    }

    private static void updateClickState(View view, OnClickProxy onClickProxy) {
        if (onClickProxy.listener != null || onClickProxy.emitEvents) {
            view.setClickable(true);
        } else {
            // Removes both the listener and the tag, so the next setter builds a fresh proxy.
            view.setOnClickListener(null);
            view.setTag(ON_CLICK_LISTENER, null);
            view.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (emitEvents) {
            // Uses the plain tag, not the keyed one: a tag of "save" gives
            // "event:view/save/click", and a tag that is not a string gives "event:view//click".
            Object tag = v.getTag();
            if (!(tag instanceof String)) {
                tag = "";
            }
            Event onClick = new Event(Scope.SCENE, "event:view/" + tag + "/click", "true", false);
            // The event is published only when the view's context provides an event bus; otherwise
            // it is dropped.
            if (v.getContext() instanceof EventBusProvider) {
                ((EventBusProvider) v.getContext()).getEventBus().publish(onClick);
            }
        }
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
