/*
 * Turns an action parameter string into a media request by parsing it as a URI. The command comes
 * from the method read by BaseRequest, the type from "type", maxSize from "maxsize" (default 0)
 * and quality from "quality". Empty input raises InvalidRequestException, while bad individual
 * parts fall back to their defaults.
 */
package se.lanteno.dynapp.component.media;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.BaseRequest;
import se.lanteno.dynapp.component.InvalidRequestException;

public class Request extends BaseRequest {
    public final Command command;
    public final Type type;
    public final int maxSize;
    public final int quality;

    private static final String KEY_MAXSIZE = "maxsize";
    private static final String KEY_QUALITY = "quality";

    private static final String QUALITY_LOW = "low";
    private static final String QUALITY_MEDIUM = "medium";
    private static final int DEFAULT_QUALITY = 90;

    private Request(Uri request) {
        super(request);
        this.command = Command.parse(getMethod());
        this.type = Type.parse(request.getQueryParameter("type"));
        this.maxSize = getIntParameter(KEY_MAXSIZE, 0);
        this.quality = resolveQuality(request.getQueryParameter(KEY_QUALITY));
    }

    public static Request parse(String parameter) throws InvalidRequestException {
        if (TextUtils.isEmpty(parameter)) {
            throw new InvalidRequestException("Request is empty");
        }
        Uri requestUri = Uri.parse(parameter);
        return new Request(requestUri);
    }

    /**
     * A number in [0, 100] is used as is, and any other number gives 90. The words "low" and
     * "medium" give 45 and 67. Anything else, including null (which parseInt rejects), gives 90:
     * for example "150" gives 90 and "medium" gives 67.
     */
    private int resolveQuality(String quality) {
        try {
            int qualityValue = Integer.parseInt(quality);

            //Value must be in the range [0, 100].
            if (qualityValue < 0 || qualityValue > 100) {
                return DEFAULT_QUALITY;
            }

            return qualityValue;
        } catch (NumberFormatException e) {
            //Let it pass
        }

        if (QUALITY_LOW.equals(quality)) {
            return 45;
        }

        if (QUALITY_MEDIUM.equals(quality)) {
            return 67;
        }

        return DEFAULT_QUALITY;
    }
}
