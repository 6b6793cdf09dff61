// Stand-in for opened Drive contents: a stream over a stored file, or a buffer to be written; see README.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    /** The file opened, or null for new contents. */
    final DriveFile file;
    final InputStream in;
    final ByteArrayOutputStream out;

    DriveContents(DriveFile file, InputStream in, ByteArrayOutputStream out) {
        this.file = file;
        this.in = in;
        this.out = out;
    }

    /** Null unless opened read-only. */
    public InputStream getInputStream() {
        return in;
    }

    /** Null when opened read-only. */
    public OutputStream getOutputStream() {
        return out;
    }
}
