/*
 * Handles content-provider-poke in three steps. It parses the parameter as a URI, picks a provider
 * through ContentProviderFactory by the URI's host, and asks that provider for the URI's content.
 * The fetched content is discarded.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.util.SetUtil;

public class ContentProviderPokeActionHandler extends BaseActionHandler {

    public static final String CONTENT_PROVIDER_POKE = "content-provider-poke";
    private static final String TAG = ContentProviderPokeActionHandler.class.getSimpleName();
    private static final Set<String> supportedActions = SetUtil.with(CONTENT_PROVIDER_POKE);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        boolean ok;
        try {
            Uri uri = Uri.parse(action.getParameter());
            ContentProviderFactory.createProvider(context, uri.getHost()).getContent(uri.toString());
            ok = true;
        } catch (Exception e) {
            Log.w(TAG, "content-provider-poke failed to handle: " + action.getParameter());
            ok = false;
        }

        return ok;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }
}
