// Stand-in for a searchable Drive metadata field; see README.
package com.google.android.gms.drive.query;

public final class SearchableField {

    /** The title. */
    public static final SearchableField a = new SearchableField("title");

    final String key;

    private SearchableField(String key) {
        this.key = key;
    }
}
