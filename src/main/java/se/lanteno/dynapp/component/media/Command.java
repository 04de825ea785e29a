/*
 * Maps a request method name to a command, ignoring case; a null or unrecognized name becomes
 * UNKNOWN instead of throwing.
 */
package se.lanteno.dynapp.component.media;

public enum Command {
    START,
    UNKNOWN;


    public static Command parse(String name) {
        if (name == null) {
            return UNKNOWN;
        }

        try {
            return Command.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }

}
