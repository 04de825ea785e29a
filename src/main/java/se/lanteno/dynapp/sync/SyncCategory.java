package se.lanteno.dynapp.sync;

/**
 * The category type which indicates how important a local data artifact is.
 * Priority categories:
 *
 * 1 - Volatile
 * 2 - Transaction
 * 3 - Bulk
 *
 */
public enum SyncCategory {

    VOLATILE("1"), TRANSACTION("2"), BULK("3");

    private String value;

    SyncCategory(String value) {
        this.value = value;
    }

    /**
     * Attempts to parse the SyncCategory based on the value. Value should correspond to
     * one of:
     * <ul>
     *     <li>1 - VOLATILE</li>
     *     <li>2 - TRANSACTION</li>
     *     <li>3 - BULK</li>
     * </ul>
     * If the value corresponds to neither of these values, the method returns TRANSACTION.
     *
     * @param value string representation of the category.
     * @return the parsed SyncCategory, or TRANSACTION (default) if not parsed.
     */
    public static SyncCategory parse(String value) {
        // Unknown or null input quietly becomes TRANSACTION; equals on a constant never throws on
        // null.
        SyncCategory result = SyncCategory.TRANSACTION;
        for (SyncCategory cat : SyncCategory.values()) {
            if (cat.value.equals(value)) {
                result = cat;
                break;
            }
        }
        return result;
    }

    /**
     *
     * @return get the string representation of this sync category.
     */
    public String value() {
        return value;
    }
}
