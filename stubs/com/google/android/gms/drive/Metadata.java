// Stand-in for the metadata of a Drive file found by a query; see README.
package com.google.android.gms.drive;

public class Metadata {

    private final DriveId driveId;

    Metadata(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
