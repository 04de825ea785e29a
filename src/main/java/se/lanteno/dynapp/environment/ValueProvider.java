package se.lanteno.dynapp.environment;

import java.util.Set;

/**
 * Supplies string values for a fixed set of keys.
 */
public interface ValueProvider {
    /**
     * Called whenever binder is looking to get an update for a value.
     *
     * @return new binder value
     */
    String getValue(String key);

    /**
     * The keys this provider answers for in getValue.
     */
    Set<String> keys();
}
