/*
 * Maps a command string to START or STOP, ignoring case; null or anything else becomes UNKNOWN.
 */
package se.lanteno.dynapp.component.location;

public enum Command {
    START, STOP, UNKNOWN;

    public static Command parse(String command) {
        if (command == null)
            return UNKNOWN;

        try {
            return Command.valueOf(command.toUpperCase());
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
