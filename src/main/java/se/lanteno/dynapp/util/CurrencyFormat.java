/*
 * Formats and parses money amounts through a NumberFormat built per currency code and kept in a
 * static HashMap shared by the static methods. When the code is not a valid currency, the static
 * methods fall back. "LOY" is treated as loyalty points, shown as an integer with a " PTS" suffix,
 * and any other code is printed before the raw number.
 */
package se.lanteno.dynapp.util;

import android.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public class CurrencyFormat {
	public static final String LOYALTY_SUFFIX = " PTS"; // suffix for loyalty points
	public static final String LOYALTY_CODE = "LOY";

	private static final String TAG = CurrencyFormat.class.getSimpleName();

	private static final HashMap<String, CurrencyFormat> cache = new HashMap<String, CurrencyFormat>();
	private final NumberFormat format;

	public CurrencyFormat(String currencyCode) {
		// Locale.US fixes the separators whatever the device locale is. With 0 to 2 fraction
		// digits, USD and 1234.5 give "$1,234.5".
		format = NumberFormat.getCurrencyInstance(Locale.US);
		format.setMaximumFractionDigits(2); 
		format.setMinimumFractionDigits(0);
		// Throws IllegalArgumentException for a code that is not a currency, such as "LOY", which
		// the static methods catch to reach their fallback.
		Currency currency = Currency.getInstance(currencyCode);
		format.setCurrency(currency);
	}

	public String format(double amount) {
		return format.format(amount);
	}

	/**
	 * For an unknown code "XYZ" and 3.5 the result is "XYZ 3.5". For "LOY" and 1500.0 it is the
	 * integer form plus " PTS", e.g. "1,500 PTS" in an English locale.
	 */
	public static String format(String currency, Double amount) {
		try {
			CurrencyFormat currencyFormat = getCurrencyFormat(currency);
			if (currencyFormat != null) {
				return currencyFormat.format(amount);
			}
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, "Unsupported currency", e);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Could not parse amount", e);
		}

		// We might have a so called loyalty value here which is not currency
		if (LOYALTY_CODE.equals(currency)) {
			try {
				// The integer instance uses the default locale and drops the fraction by rounding.
				return NumberFormat.getIntegerInstance().format(amount) + LOYALTY_SUFFIX;
			} catch (IllegalArgumentException e) {
				return amount + LOYALTY_SUFFIX;
			}
		} else {
			return currency + " " + amount;
		}

	}

	public double parse(String s) throws ParseException {
		return format.parse(s).doubleValue();
	}

	/**
	 * Returns 0.0 when nothing parses.
	 */
	public static double parse(String currency, String s) {
		try {
			CurrencyFormat currencyFormat = getCurrencyFormat(currency);
			if (currencyFormat != null) {
				return currencyFormat.parse(s);
			}
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, "Unsupported currency", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Unsupported currency", e);
		} catch (ParseException e) {
			Log.d(TAG, "could not parse " + s, e);
		}

		// We might have a so called loyalty value here which is not currency
		if (LOYALTY_CODE.equals(currency)) {
			// The text must be longer than the suffix, end with it exactly and have only integer
			// digits before it: "120 PTS" gives 120, while "1,500 PTS" fails parseInt and ends at
			// 0.0.
			if (s != null && s.length() > LOYALTY_SUFFIX.length() && s.endsWith(LOYALTY_SUFFIX)) {
				try {
					return Integer.parseInt(s.substring(0, s.length() - LOYALTY_SUFFIX.length()));
				} catch (NumberFormatException e) {
					Log.e(TAG, "Could not parse loyalty", e);
				}
			}
		}

		return 0.0;
	}

	/**
	 * Creates and caches a format on a miss. A failed construction caches nothing, so an invalid
	 * code is retried on every call.
	 */
	private static CurrencyFormat getCurrencyFormat(String currency) {
		CurrencyFormat currencyFormat = cache.get(currency);
		if (currencyFormat == null) {
			currencyFormat = new CurrencyFormat(currency);
			cache.put(currency, currencyFormat);
		}
		return currencyFormat;
	}

}
