/*
 * Formats a number with exactly two fraction digits through one NumberFormat for the default
 * locale, created lazily. For example 3.14159 gives "3.14" and 2 gives "2.00" in English; when the
 * formatter rejects the value, String.valueOf is returned instead.
 */
package se.lanteno.dynapp.util;

import java.text.NumberFormat;

public class DecimalFormat {

	private static NumberFormat decimalFormat;

	private static NumberFormat getDecimalFormat() {
		if (decimalFormat == null) {
			decimalFormat = NumberFormat.getNumberInstance();
			decimalFormat.setMinimumFractionDigits(2);
			decimalFormat.setMaximumFractionDigits(2);
		}
		return decimalFormat;
	}
	
	public static String format(Double num) {
		try {
			return getDecimalFormat().format(num);
		} catch (IllegalArgumentException e) {
			return String.valueOf(num);
		}
	}
}
