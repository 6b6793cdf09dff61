// Stand-in for a Drive id: names a file in the local store; see README.
package com.google.android.gms.drive;

public class DriveId {

    private final String id;

    DriveId(String id) {
        this.id = id;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(id);
    }

    @Override
    public String toString() {
        return "DriveId:" + id;
    }
}
