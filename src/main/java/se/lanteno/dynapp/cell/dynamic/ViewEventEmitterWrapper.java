/*
 * Ties an event emitter to a view's window attachment: the emitter starts on attach, or at once in
 * attach when the view already has a window token, and stops on detach.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.view.View;

import se.lanteno.dynapp.event.EventEmitter;

public class ViewEventEmitterWrapper implements View.OnAttachStateChangeListener
{
    private final EventEmitter eventEmitter;

    public ViewEventEmitterWrapper(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public void attach(View view)
    {
        view.addOnAttachStateChangeListener(this);

        // check if view is already attached to window
        if (view.getWindowToken() != null) {
            eventEmitter.start();
        }
    }

    public void onViewAttachedToWindow(View v)
    {
        eventEmitter.start();
    }

    public void onViewDetachedFromWindow(View v)
    {
        eventEmitter.stop();
    }
}
