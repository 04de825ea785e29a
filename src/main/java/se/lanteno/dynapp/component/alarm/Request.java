/*
 * Turns an alarm action parameter into a URI-backed request that carries a delay and a repeat
 * flag.
 */
package se.lanteno.dynapp.component.alarm;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.BaseRequest;
import se.lanteno.dynapp.component.InvalidRequestException;

public class Request extends BaseRequest {
    public static final int DEFAULT_DELAY = 1000;
    public final long delay;
    public final boolean reoccurring;

    protected Request(Uri request) {
        super(request);
        // The delay is in milliseconds, as passed to Handler.postDelayed, and is 1000 when the
        // parameter is absent.
        delay = getLongParameter("delay", DEFAULT_DELAY);
        reoccurring = getBooleanParameter("reoccurring", false);
    }

    public static Request parse(String request) throws InvalidRequestException{
        // Null or empty input is rejected before Uri.parse is reached.
        if (TextUtils.isEmpty(request)) {
            throw new InvalidRequestException("Request is empty");
        }
        return new Request(Uri.parse(request));
    }

    @Override
    public String toString() {
        return "Request{" +
                "delay=" + delay +
                ", requestId=" + requestId +
                ", reoccurring=" + reoccurring +
                '}';
    }
}
