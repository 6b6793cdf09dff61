// Stand-in for a searchable Drive metadata field; see README.
package com.google.android.gms.drive.query;

public final class SearchableField {

    public static final SearchableField TITLE = new SearchableField("title");

    final String key;

    private SearchableField(String key) {
        this.key = key;
    }
}
