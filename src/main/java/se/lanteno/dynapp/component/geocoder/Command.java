/*
 * Maps a raw command string to a constant, ignoring case, so "Lookup" gives LOOKUP; null or any
 * unmatched string gives UNKNOWN.
 */
package se.lanteno.dynapp.component.geocoder;

public enum Command {
    LOOKUP, UNKNOWN;

    public static Command parse(String raw) {
        Command command = UNKNOWN;
        if (raw != null) {
            try {
                command = Command.valueOf(raw.toUpperCase());
            } catch (IllegalArgumentException e) {
                command = UNKNOWN;
            }
        }
        return command;
    }
}
