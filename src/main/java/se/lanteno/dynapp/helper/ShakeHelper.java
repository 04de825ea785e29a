/*
 * Runs a configured action when the device is shaken. The action name and its parameter come from
 * the "shakeaction" and "shakeparameter" fields of root.json, read at construction and again on
 * each reload. start only begins listening when an action handler accepts that name, and pause
 * stops listening. On a shake the device vibrates, then an Action is built with an extra flag that
 * marks it as shake-triggered, and that Action is handled.
 */
package se.lanteno.dynapp.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.ShakeEventListener;
import se.lanteno.dynapp.util.VibratorUtil;

public class ShakeHelper implements ShakeEventListener.Listener {

    /**
     * Bundle extra key set to true on every action fired by a shake, so the receiving side can
     * tell these apart from other launches.
     */
    public static final String IS_SHAKE_ACTION = "isShakeAction";
    private String shakeParameter;

    private static final String TAG = ShakeHelper.class.getSimpleName();

    private final Context context;
    private final ShakeEventListener shakeEventListener;
    private String shakeAction;

    public ShakeHelper(Context context) {
        this.context = context;
        shakeEventListener = new ShakeEventListener(context);
        shakeEventListener.setListener(this);
        // Loads the configuration at once, so start can be called straight after construction.
        reload();
    }

    public void reload() {
        DataProvider dataProvider = new DataProvider(context);
        try {
            JSONObject defaultAction = new JSONObject(dataProvider.getString("root.json"));
            shakeAction = defaultAction.optString("shakeaction");
            shakeParameter = defaultAction.optString("shakeparameter");
        } catch (Exception e) {
            // A missing or unparsable root.json is only logged. Any action loaded earlier stays in
            // place, so a failed reload keeps the previous behaviour.
            Log.e(TAG, "Could not check for shake action", e);
        }
    }

    public void start() {
        if (hasShakeAction()) {
            // If no handler accepts the action, the sensor listener is never started.
            shakeEventListener.startListening();
        }
    }


    public void pause() {
        shakeEventListener.stopListening();
    }

    private boolean hasShakeAction() {
        return shakeAction != null && ActionHandlerFactory.getInstance(context).canHandle(context, shakeAction);
    }

    @Override
    public void onShakeDetected() {
        // Checked again at shake time, because a reload after start may have changed the action.
        if (shakeAction != null && ActionHandlerFactory.getInstance(context).canHandle(context, shakeAction)) {
            // Run action
            long[] pattern = {0, 150, 75, 150};
            // The pattern is in the platform's off/on millisecond format: 0 off, 150 on, 75 off,
            // 150 on, which gives a double pulse before the action runs.
            VibratorUtil.vibrate(context, pattern, -1);
            Bundle extra = new Bundle();
            extra.putBoolean(IS_SHAKE_ACTION, true);
            Action action = new Action.Builder()
                    .setAction(shakeAction)
                    .setParameter(shakeParameter)
                    .setExtra(extra)
                    .build(context);
            action.handle(context);
        }
    }
}
