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

    /** Input stream; null unless opened read-only. */
    public InputStream c() {
        return in;
    }

    /** Output stream; null when opened read-only. */
    public OutputStream d() {
        return out;
    }
}
