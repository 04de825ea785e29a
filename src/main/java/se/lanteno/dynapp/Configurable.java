package se.lanteno.dynapp;

import org.json.JSONObject;

/**
 * Implemented by resources that take a JSON configuration object.
 */
public interface Configurable {
    /**
     * Set the configuration for this resource.
     */
    void setConfiguration(JSONObject config);
}
