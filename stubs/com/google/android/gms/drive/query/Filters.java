// Stand-in for the Drive query filters: equality only; see README.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static Filter eq(SearchableField field, String value) {
        return new Filter(field.key, value);
    }
}
