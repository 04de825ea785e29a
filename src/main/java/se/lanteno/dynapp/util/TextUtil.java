package se.lanteno.dynapp.util;

import android.text.TextUtils;

public class TextUtil {
	/**
	 * Sizes under 1024, including negatives, come back as "n B". For 1536, y is 1, the prefix is
	 * 'k' and 1536/1024 is 1.5, giving "1.5 kB" with the default locale's decimal mark; any
	 * failure falls back to the bare number.
	 */
	public static String readableSize(long size) {
		String ret;

		try {
			final int unit = 1024;
			if (size < unit) {
				ret = size + " B";
			} else {
				// y = floor(log_unit(size)), the exponent of the largest unit not exceeding size
				int y = (int) (Math.log(size) / Math.log(unit));
				char prefix = "kMGTPE".charAt(y - 1);
				ret = String.format("%.1f %sB", size / Math.pow(unit, y), prefix);
			}
		} catch (Exception e) {
		    ret = size + "";
		}

		return ret;
	}

    public static String capitalizeFirstLetter(String s) {
        if (!TextUtils.isEmpty(s)) {
            // Upper-cases only the first character using the default locale; null or "" is
            // returned unchanged.
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        } else {
            return s;
        }
    }
}
