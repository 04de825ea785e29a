package se.lanteno.dynapp;

/**
 * Told when the current app config changes or the built-in one is restored.
 *
 * @see AppConfig#registerAppConfigChangedListener(AppConfigChangedListener)
 */
public interface AppConfigChangedListener {
    void appConfigChanged();
}
