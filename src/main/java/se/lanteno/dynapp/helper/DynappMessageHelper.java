/*
 * Shows a one-time alert with the notification item's text whenever its ETag differs from the last
 * one stored in SharedPreferences, then stores the current ETag so that version is not shown
 * again.
 */
package se.lanteno.dynapp.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;

public class DynappMessageHelper {

    private static final String TAG = DynappMessageHelper.class.getSimpleName();
    public static final String MESSAGE_ITEM = "dynapp-notification.json";

    public static void displayMessageIfChanged(Context context, DataProvider dataProvider) {
        if (dataProvider.available(MESSAGE_ITEM)) {
            try {
                // The preferences file and the key inside it are both named after the item.
                SharedPreferences prefs = context.getSharedPreferences(MESSAGE_ITEM, 0);
                String eTagOld = prefs.getString(MESSAGE_ITEM, "");
                String eTagNew = dataProvider.getEtag(MESSAGE_ITEM);
                if (!eTagOld.equals(eTagNew)) {
                    JSONObject message = new JSONObject(dataProvider.getString(MESSAGE_ITEM));
                    String text = message.getString("message");
                    // An empty message shows no dialog but still stores the ETag, so that version
                    // stays silent.
                    if (null != text && text.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                .setTitle("");
                        builder.setMessage(text);
                        builder.setTitle(context.getString(R.string.message));
                        builder.setPositiveButton(R.string.ok, null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    // Save the etag to prevent showing the message again.
                    eTagNew = dataProvider.getEtag(MESSAGE_ITEM);
                    // commit writes synchronously, so the ETag is saved before the method returns.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(MESSAGE_ITEM, eTagNew);
                    editor.commit();
                }
            } catch (IOException e) {
                // A read or parse failure is only logged and happens before the ETag is saved, so
                // the same version is checked again on the next call.
                Log.e(TAG, "Could not check version of message", e);
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse " + MESSAGE_ITEM, e);
            }
        }
    }
}
