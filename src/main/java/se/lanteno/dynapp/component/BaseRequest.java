/*
 * Wraps a request URI and reads typed values from its query parameters: the request id comes from
 * "requestid" at construction and the method from the last path segment. Each typed getter returns
 * the parsed value, or a default or null when the parameter is missing or empty or does not parse,
 * logging a parse failure.
 */
package se.lanteno.dynapp.component;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public abstract class BaseRequest {
    private static final String TAG = BaseRequest.class.getSimpleName();
    private static final String REQUEST_ID = "requestid";

    /**
     * Falls back to DEFAULT_REQUEST_ID "0" when the URI is null or its requestid is missing or
     * empty; e.g. a URI ending "?requestid=7" gives "7".
     */
    public final String requestId;
    protected final Uri request;

    protected BaseRequest(Uri request) {
        this.request = request;
        requestId = getRequestId(request);
    }

    private static String getRequestId(Uri command) {
        return command == null ? BaseComponent.DEFAULT_REQUEST_ID :
                !TextUtils.isEmpty(command.getQueryParameter(REQUEST_ID)) ? command.getQueryParameter(REQUEST_ID) : BaseComponent.DEFAULT_REQUEST_ID;
    }

    protected int getIntParameter(String parameter, int defaultValue) {
        String retval = request.getQueryParameter(parameter);
        if(!TextUtils.isEmpty(retval)) {
            try {
                return Integer.parseInt(retval);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Invalid accuracy", nfe);
            }
        }
        return defaultValue;
    }

    protected long getLongParameter(String parameter, long defaultValue) {
        String retval = request.getQueryParameter(parameter);
        if(!TextUtils.isEmpty(retval)) {
            try {
                return Long.parseLong(retval);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Invalid accuracy", nfe);
            }
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean does not throw; any non-empty value other than a case-insensitive
     * "true" yields false, so the default applies only when the parameter is absent or empty.
     */
    protected boolean getBooleanParameter(String parameter, boolean defaultValue) {
        String retval = request.getQueryParameter(parameter);
        if(!TextUtils.isEmpty(retval)) {
            try {
                return Boolean.parseBoolean(retval);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Invalid accuracy", nfe);
            }
        }
        return defaultValue;
    }

    /**
     * Returns null rather than a default, so callers can tell an absent or unparseable value from
     * any real number.
     */
    protected Double getDoubleParameter(String parameter) {
        String retval = request.getQueryParameter(parameter);
        if(!TextUtils.isEmpty(retval)) {
            try {
                return Double.parseDouble(retval);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Invalid accuracy", nfe);
            }
        }
        return null;
    }

    protected double getDoubleParameter(String parameter, double defaultValue) {
        String retval = request.getQueryParameter(parameter);
        if(!TextUtils.isEmpty(retval)) {
            try {
                return Double.parseDouble(retval);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Invalid accuracy", nfe);
            }
        }
        return defaultValue;
    }

    /**
     * E.g. a request URI whose path ends in /start returns "start".
     */
    public String getMethod() {
        return request.getLastPathSegment();
    }
}
