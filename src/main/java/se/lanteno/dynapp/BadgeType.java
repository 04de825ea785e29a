package se.lanteno.dynapp;

/**
 * The kinds of badge a menu item or list item can show, named in configuration by "type".
 */
public enum BadgeType {
    /**
     * No badge is shown.
     */
    NONE(""),
    /**
     * The value names a data item; the badge shows how many of its items are unread.
     */
    UNREAD_COUNT(Dynapp.UNREAD_COUNT);

    private final String key;

    BadgeType(String key) {
        this.key = key;
    }

    /**
     * Never returns null: an unknown, empty or null key gives NONE.
     */
    public static BadgeType resolve(String key) {
        for (BadgeType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return NONE;
    }
}
