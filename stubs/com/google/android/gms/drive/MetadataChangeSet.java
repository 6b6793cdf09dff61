// Stand-in for a Drive metadata change: title, MIME type and starred flag, each optional; see README.
package com.google.android.gms.drive;

public class MetadataChangeSet {

    final String title;
    final String mimeType;
    final Boolean starred;

    private MetadataChangeSet(String title, String mimeType, Boolean starred) {
        this.title = title;
        this.mimeType = mimeType;
        this.starred = starred;
    }

    /** Builder for a change. */
    public static class Builder {

        private String title;
        private String mimeType;
        private Boolean starred;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType, starred);
        }
    }
}
