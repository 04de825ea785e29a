package se.lanteno.dynapp.web;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A link movement method that handles weird links that are not formed correctly
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

	private static final SafeLinkMovementMethod instance = new SafeLinkMovementMethod();

	public static SafeLinkMovementMethod instance() {
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		// LinkMovementMethod can throw while opening a malformed link span. The exception is
		// caught so a bad link cannot crash the view.
		try {
			return super.onTouchEvent(widget, buffer, event);
		} catch (Exception e) {
			// If there is a unhandlable link that the parser finds, we do not
			// want to crash, so we just catch the exception and log it.
			Log.w(SafeLinkMovementMethod.class.getName(),
					"Ignored unknown link: " + buffer);
			// Returning true reports the touch as handled, so the bad link is not passed on.
			return true;
		}
	}
}
