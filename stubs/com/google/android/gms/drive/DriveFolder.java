// Stand-in for a Drive folder: the store has one flat folder, so this carries nothing; see README.
package com.google.android.gms.drive;

public class DriveFolder {

    DriveFolder() {
    }
}
