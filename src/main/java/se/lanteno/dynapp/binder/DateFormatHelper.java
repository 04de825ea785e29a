/*
 * Hands out SimpleDateFormat instances for a pattern. Two static caches reuse one formatter per
 * pattern for the default locale and one for English; every other locale gets a new formatter on
 * each call.
 */
package se.lanteno.dynapp.binder;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateFormatHelper {
  
  private static final Map<String, Format> defaultFormatCache = new HashMap<String, Format>();
  private static final Map<String, Format> englishFormatCache = new HashMap<String, Format>();
  
  public static DateFormat getDateFormatter(final String formatString, final Locale locale) {
    if(formatString == null) {
      throw new IllegalArgumentException("Cannot format with null");
    }
    Format format = null;

    // Locales are compared by identity, so an equal Locale that is not the same instance as the
    // default or Locale.ENGLISH bypasses both caches.
    if(locale == Locale.getDefault()) {
      format = defaultFormatCache.get(formatString);
    } else if(locale == Locale.ENGLISH) {
      format = englishFormatCache.get(formatString);
    }

    if(format == null || !(format instanceof DateFormat)) {
      format = new SimpleDateFormat(formatString, locale);
      if(locale == Locale.getDefault()) {
        defaultFormatCache.put(formatString, format);
      } else if(locale == Locale.ENGLISH) {
        englishFormatCache.put(formatString, format);
      }
    }
    // The cast holds because only SimpleDateFormat instances are ever stored or created.
    return (DateFormat)format;
  }

  public static DateFormat getDateFormatter(final String formatString) {
    return getDateFormatter(formatString, Locale.getDefault());
  }
}
