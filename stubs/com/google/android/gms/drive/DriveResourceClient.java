// Stand-in for the Drive resource client: keeps files in a folder of this machine, each as
// <id>.bin (contents) and <id>.properties (title, mimeType, starred); see README.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class DriveResourceClient {

    DriveResourceClient() {
    }

    /** The store folder: system property "drive.dir", else "drive" in the temp folder. */
    private static File storeDir() {
        String dir = System.getProperty("drive.dir");
        File folder = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "drive");
        folder.mkdirs();
        return folder;
    }

    /** The store's only folder. */
    public Task<DriveFolder> getAppFolder() {
        return Tasks.forResult(new DriveFolder());
    }

    /** Finds the files whose metadata matches every filter. */
    public Task<MetadataBuffer> query(Query query) {
        try {
            String[] names = storeDir().list();
            if (names == null) {
                throw new IOException("Cannot read " + storeDir());
            }
            Arrays.sort(names);
            List<Metadata> found = new ArrayList<>();
            for (String name : names) {
                if (!name.endsWith(".properties")) {
                    continue;
                }
                String id = name.substring(0, name.length() - ".properties".length());
                Properties props = readProperties(id);
                boolean matches = true;
                for (Filter filter : query.filters()) {
                    matches &= filter.value().equals(props.getProperty(filter.key()));
                }
                if (matches) {
                    found.add(new Metadata(new DriveId(id)));
                }
            }
            return Tasks.forResult(new MetadataBuffer(found));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Opens a file to read its stored bytes, or to write new ones that commitContents stores. */
    public Task<DriveContents> openFile(DriveFile file, int mode) {
        try {
            if (mode == DriveFile.MODE_READ_ONLY) {
                return Tasks.forResult(new DriveContents(file, new FileInputStream(binFile(file.id)), null));
            }
            if (mode == DriveFile.MODE_WRITE_ONLY) {
                if (!binFile(file.id).exists()) {
                    throw new IOException("No such file: " + file.id);
                }
                return Tasks.forResult(new DriveContents(file, null, new ByteArrayOutputStream()));
            }
            return Tasks.forException(new IllegalArgumentException("Unsupported mode: " + mode));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Writes contents opened for writing to their file and applies the change, if any. */
    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet) {
        if (contents.file == null || contents.out == null) {
            return Tasks.forException(new IllegalStateException("Contents not opened for writing"));
        }
        try {
            writeFile(contents.file.id, contents.out, changeSet);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** An empty buffer for a new file. */
    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null, null, new ByteArrayOutputStream()));
    }

    /** Stores new contents as a new file with the change's metadata. */
    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changeSet, DriveContents contents) {
        if (changeSet == null || contents.out == null) {
            return Tasks.forException(new IllegalArgumentException("A new file needs metadata and new contents"));
        }
        // The folder argument is ignored, so every new file goes into the one store folder, unlike
        // Drive, which creates the file inside the folder it is given.
        String id = UUID.randomUUID().toString();
        try {
            writeFile(id, contents.out, changeSet);
            return Tasks.forResult(new DriveFile(id));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Closes the contents without writing. */
    public Task<Void> discardContents(DriveContents contents) {
        try {
            if (contents.in != null) {
                contents.in.close();
            }
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private static File binFile(String id) {
        return new File(storeDir(), id + ".bin");
    }

    private static File propertiesFile(String id) {
        return new File(storeDir(), id + ".properties");
    }

    private static Properties readProperties(String id) throws IOException {
        Properties props = new Properties();
        File file = propertiesFile(id);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    private static void writeFile(String id, ByteArrayOutputStream bytes, MetadataChangeSet changeSet) throws IOException {
        try (OutputStream out = new FileOutputStream(binFile(id))) {
            bytes.writeTo(out);
        }
        Properties props = readProperties(id);
        if (changeSet != null) {
            if (changeSet.title != null) {
                props.setProperty("title", changeSet.title);
            }
            if (changeSet.mimeType != null) {
                props.setProperty("mimeType", changeSet.mimeType);
            }
            if (changeSet.starred != null) {
                props.setProperty("starred", changeSet.starred.toString());
            }
        }
        try (OutputStream out = new FileOutputStream(propertiesFile(id))) {
            props.store(out, null);
        }
    }
}
