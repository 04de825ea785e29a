/*
 * Maps the request's type parameter to IMAGE or VIDEO, ignoring case; a missing or unrecognized
 * value falls back to IMAGE.
 */
package se.lanteno.dynapp.component.media;

import java.util.Locale;

public enum Type {
    IMAGE,
    VIDEO;

    public static Type parse(String type) {
        if (type == null) {
            return IMAGE;
        }

        try {
            return Type.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return IMAGE;
        }
    }
}
