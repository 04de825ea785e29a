/*
 * Plays a video by sending ACTION_VIEW with a "vnd.youtube:" URI built from the parameter. If no
 * activity accepts that URI, it shows an install hint and views the raw parameter instead.
 */
package se.lanteno.dynapp.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.util.IntentUtil;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler that opens a given video in the youtube application
 */
public class OpenYoutubeActionHandler extends BaseActionHandler {

  public static final String OPEN_YOUTUBE = "openyoutube";
  private static final Set<String> supportedActions = SetUtil.with(OPEN_YOUTUBE);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    try {
      // Example: the parameter "abc123" becomes "vnd.youtube:abc123". The catch runs only if an
      // ActivityNotFoundException reaches this point from intentAction.
      IntentUtil.intentAction(context, Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + action.getParameter()));
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(context, R.string.install_youtube , Toast.LENGTH_LONG).show();
      // The fallback parses the parameter as an ordinary URI, and any exception it throws is not
      // caught here.
      IntentUtil.intentAction(context, Intent.ACTION_VIEW, Uri.parse(action.getParameter()));
    }
    // Returns true in both the app path and the fallback path.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> supportedActions() {
    return supportedActions;
  }

}
