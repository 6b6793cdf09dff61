// Stand-in for a Drive query filter: one metadata field must equal one value; see README.
package com.google.android.gms.drive.query;

public class Filter {

    private final String key;
    private final String value;

    Filter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /** The metadata key compared. */
    public String key() {
        return key;
    }

    /** The value it must equal. */
    public String value() {
        return value;
    }
}
