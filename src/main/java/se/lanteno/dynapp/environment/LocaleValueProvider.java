/*
 * Supplies the current app locale's language and country under two fixed keys, reading the locale
 * from the Localization singleton on every lookup so locale changes show up without caching.
 */
package se.lanteno.dynapp.environment;

import java.util.Locale;
import java.util.Set;

import se.lanteno.dynapp.Localization;
import se.lanteno.dynapp.util.SetUtil;

public class LocaleValueProvider implements ValueProvider {
    private static final String PREFIX = "env_locale_";

    private static final String LANGUAGE = PREFIX + "language";
    private static final String COUNTRY = PREFIX + "country";

    private final Set<String> keys = SetUtil.with(LANGUAGE, COUNTRY);

    @Override
    public String getValue(String key) {
        Locale locale = Localization.instance().getLocale();
        // Any key other than the two listed in keys() yields null.
        return LANGUAGE.equals(key) ? locale.getLanguage() : (COUNTRY.equals(key) ? locale.getCountry() : null);
    }

    @Override
    public Set<String> keys() {
        return keys;
    }
}
