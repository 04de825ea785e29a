/*
 * Resolves the "currency" and "amount" key paths. A found currency formats the amount as money, an
 * amount alone is formatted as a plain decimal, and a missing amount yields null. keys() reports
 * the non-empty paths.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.CurrencyFormat;
import se.lanteno.dynapp.util.DecimalFormat;

public class CurrencyResolver implements Resolver {
	
	public static final String TYPE = "currency";

	@Override public String type() {
		return TYPE;
	}

	@Override
	public Object resolve(final Context context, final ValueResolver resolver,
			final JSONObject source, final Content content,
			final String valueKey) {
		String currency = source.optString("currency");
    String amount = source.optString("amount");

    // optString gives an empty path for a missing entry, and that path still goes through the
    // content, event bus and Environment lookup.
    currency = ContentHelper.valueForKeypath(context, content, currency);
    amount = ContentHelper.valueForKeypath(context, content, amount);

    if(amount != null && currency != null) {
      // A non-numeric amount is shown after the currency; currency "EUR" with amount "N/A" gives
      // "EUR N/A".
      try {
        double number = Double.parseDouble(amount);
        amount = CurrencyFormat.format(currency, Double.valueOf(number));
      } catch (NumberFormatException e) {
        //Assume that value isn't a number, ie. N/A or something such
        amount = currency + " " + amount;
      }
    } else if(currency == null && amount != null) {
      // Without a currency, a numeric amount goes through DecimalFormat, and a non-numeric one is
      // returned unchanged.
      try {
        double number = Double.parseDouble(amount);
        amount = DecimalFormat.format(number);
      } catch (NumberFormatException e) {
        //Assume that value isn't a number, ie. N/A or something such, and keep it as is
      }
    } else {
      return null;
    }

		return amount;
	}

	@Override
	public Set<String> keys(final ValueResolver resolver,
			final JSONObject source, final Content content,
			final String valueKey) {
		Set<String> keys = new HashSet<String>();
		String currency = source.optString("currency");
		if(!TextUtils.isEmpty(currency)) {
			keys.add(currency);
		}
		String amount = source.optString("amount");
		if(!TextUtils.isEmpty(amount)) {
			keys.add(amount);
		}
		return keys;
	}
}
