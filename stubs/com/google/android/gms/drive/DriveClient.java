// Stand-in for the Drive client: the local store is always in sync; see README.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {

    DriveClient() {
    }

    /** Nothing to do. */
    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }
}
