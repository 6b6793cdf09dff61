// Stand-in for a Drive file: the id of a file in the local store; see README.
package com.google.android.gms.drive;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    final String id;

    DriveFile(String id) {
        this.id = id;
    }
}
