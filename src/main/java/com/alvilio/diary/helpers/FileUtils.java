package com.alvilio.diary.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.tupe.my.baby.diary.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Handle file related operations including read, write, backup, restore.
 */
public class FileUtils {

    /**
     * Get backup file.
     * If in Android 5.1 and above, get internal backup file.
     * Or get external backup file.
     *
     * @param context the context
     * @return the backup file
     */
    public static File getBackupFile(Context context) {

        File backupDir = null;

        // If in Android 5.1 and above, get internal backup file.
        // Or get external backup file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            backupDir = new File(context.getFilesDir(), "backup");
        } else {
            //Private external storage directory
            backupDir = new File(context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath() + File.separator + "backup");
        }
        Log.v("INTERNAL_BACKUP", "dir: " + backupDir.getAbsolutePath());
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        // Images from createImageFile are written to this same "backup" folder on API 22 and
        // above. backupToZip archives everything in it, so the zip holds backup.json together with
        // the images.
        File backupToFile = new File(backupDir, "backup.json");
        return backupToFile;
    }

    /**
     * Get internal directory.
     *
     * @param context the context
     * @return the internal dir
     */
    public static String getInternalDir(Context context) {
        String resultPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            resultPath = context.getFilesDir().getAbsolutePath();
        } else {
            resultPath = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
        }
        return resultPath;
    }

    /**
     * List file paths.
     *
     * @param directory directory
     * @return the list
     */
    public static ArrayList<String> listFilePaths(String directory) {
        ArrayList<String> filePaths = new ArrayList<>();
        File requiredDirectory = new File(directory);
        File[] files = requiredDirectory.listFiles();
        // The entries come back in no guaranteed order, and subdirectories are listed as plain
        // paths without recursing into them.
        for (File file : files) {
            filePaths.add(file.getAbsolutePath());
        }
        return filePaths;
    }

    /**
     * Has camera.
     *
     * @return the boolean
     */
    //camera
    public static boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Create image file.
     *
     * @return the file
     */
    public static File createImageFile(Context context) {

        String path = getInternalDir(context.getApplicationContext()) +
                File.separator + "backup" + File.separator;
        String fileName = buildImageName();

        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(path, fileName);

        return file;
    }

    /**
     * Build image name.
     *
     * @return the string
     */
    public static String buildImageName() {
        // The name has one-second resolution, so two images created within the same second get the
        // same name and point to the same file.
        String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        return imageFileName;
    }

    /**
     * Decode sampled bitmap.
     *
     * @param pathName  the path name
     * @param maxWidth  the max width
     * @param maxHeight the max height
     * @return the bitmap
     */
    public static Bitmap decodeSampledBitmap(String pathName, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        //avoid java.lang.OutOfMemoryError
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(pathName, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        //configure options
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        int sampleSize = 1;
        if (imageHeight > maxHeight || imageWidth > maxWidth) {
            int halfHeight = imageHeight / 2;
            int halfWidth = imageWidth / 2;
            // The sample size doubles while both half-dimensions divided by it still reach the
            // maximum. For 4000x3000 with a 1000x1000 maximum, the halves are 2000x1500: at 1 both
            // reach it, giving 2; at 2, 1500/2 = 750 is below 1000, so the result is 2. For
            // 4000x4000 the result is 4.
            while ((halfHeight / sampleSize) >= maxHeight && (halfWidth / sampleSize) >= maxWidth) {
                sampleSize *= 2;
            }
        }
        options.inSampleSize = sampleSize;
        // Turning bounds-only mode off makes the second decode return real pixels at the chosen
        // sample size.
        options.inJustDecodeBounds = false;

        Log.v("DECODE_TEST", "path, " + pathName);
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
        if (bitmap == null) {
            Log.v("DECODE_TEST", "nope");
        }
        return bitmap;
    }

    /**
     * Decode uri.
     *
     * @param context   the context
     * @param uri       the uri
     * @param maxWidth  the max width
     * @param maxHeight the max height
     * @return the bitmap
     * @throws IOException the io exception
     */
    public static Bitmap decodeUri(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // The whole stream is buffered in memory so the bytes can be decoded twice, once for
        // bounds and once for pixels. A content stream cannot be rewound for that.
        byte[] bytes = readBytes(inputStream);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateSampleSize(options, maxWidth, maxHeight);
        inputStream.close();
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return decoded;
    }

    /**
     * Read bytes.
     *
     * @param inputStream the input stream
     * @return the byte [ ]
     * @throws IOException the io exception
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            byteBuffer.flush();
            byteBuffer.close();
            inputStream.close();

            return byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static int calculateSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        int sampleSize = 1;
        if (imageHeight > maxHeight || imageWidth > maxWidth) {
            int halfHeight = imageHeight / 2;
            int halfWidth = imageWidth / 2;
            // This check uses strict ">" where decodeSampledBitmap uses ">=". For 4000x4000 with a
            // 1000x1000 maximum, this gives 2 while decodeSampledBitmap gives 4.
            while ((halfHeight / sampleSize) > maxHeight && (halfWidth / sampleSize) > maxWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Backup to zip.
     *
     * @param context the context
     * @return the path of the zip file, or an empty string on failure
     */
    //zip
    public static String backupToZip(Context context) {
        String backupFilePath = "";

        try {
            backupFilePath = getInternalDir(context) + File.separator + context.getString(R.string.backup_file_name_we);

            ArrayList<String> filePathList = listFilePaths(getInternalDir(context) +
                    File.separator + "backup" + File.separator);
            BufferedInputStream bufferedInputStream;
            int bufferSize = 1024;
            byte[] data = new byte[bufferSize];

            // Any existing archive at this path is overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream(backupFilePath);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            try {
                for (int i = 0; i < filePathList.size(); i++) {
                    FileInputStream fileInputStream = new FileInputStream(filePathList.get(i));
                    bufferedInputStream = new BufferedInputStream(fileInputStream, bufferSize);
                    try {
                        // Only the name after the last "/" is kept, so the archive is flat and
                        // restoreFromZip unpacks every entry straight into the backup folder.
                        ZipEntry zipEntry = new ZipEntry(filePathList.get(i).substring(filePathList.get(i).lastIndexOf("/") + 1));
                        zipOutputStream.putNextEntry(zipEntry);
                        int len = 0;
                        while ((len = bufferedInputStream.read(data, 0, bufferSize)) != -1) {
                            zipOutputStream.write(data, 0, len);
                        }
                    } finally {
                        bufferedInputStream.close();
                    }
                }
            } finally {
                zipOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns "" in place of a path, so callers must check for an empty
            // string.
            return "";
        }
        return backupFilePath;
    }

    /**
     * Restore from zip.
     *
     * @param context the context
     * @throws IOException the io exception
     */
    //unzip
    public static void restoreFromZip(Context context) throws IOException {

        String backupFilePath = getInternalDir(context) + File.separator + context.getString(R.string.backup_file_name_we);

        String destination = getInternalDir(context) +
                File.separator + "backup" + File.separator;

        final int BUFFER = 8192;

        File source = new File(backupFilePath);

        // This throws FileNotFoundException before the try block runs if no archive exists. In
        // that case entries are not reloaded.
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));

        try {
            String canonicalDestination = new File(destination).getCanonicalPath();
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File destinationFile = new File(destination, zipEntry.getName());
                String canonicalFile = destinationFile.getCanonicalPath();
                // Each entry's canonical path must equal the destination or lie under it. A name
                // containing ".." or an absolute path therefore stops the restore before anything
                // is written outside the backup folder.
                if (!canonicalFile.equals(canonicalDestination)
                        && !canonicalFile.startsWith(canonicalDestination + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
                }
                File destinationParent;

                // Create the parent directory if it doesn't exist
                if (zipEntry.isDirectory()) {
                    destinationParent = destinationFile;
                } else {
                    destinationParent = destinationFile.getParentFile();
                }
                if (!destinationParent.isDirectory()) {
                    // mkdirs returns false if another entry already created the folder, so
                    // isDirectory is checked first to avoid failing on that.
                    if (!destinationParent.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + destinationParent.getAbsolutePath());
                }
                // If zipEntry is a directory, we don't need to continue;
                if (zipEntry.isDirectory()) {
                    continue;
                }

                // Write the file to the file system
                FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
                try {
                    int len = 0;
                    byte[] buffer = new byte[BUFFER];
                    // read() on a ZipInputStream returns -1 at the end of the current entry, not
                    // at the end of the archive.
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                } finally {
                    // We must always close the output file
                    fileOutputStream.close();
                }
            }
        } finally {
            zipInputStream.close();
            // Entries are reloaded even after a failed or partial restore, so files written before
            // the error are picked up.
            EntryStorage.loadEntries(context);
        }
    }

    /**
     * Save to pictures.
     *
     * @param context     the context
     * @param filePath    the file path
     * @param albumFolder the album folder
     * @throws IOException the io exception
     */
    public static void saveToPictures(Context context, String filePath, String albumFolder) throws IOException {
        File source = new File(filePath);
        File destination = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES + File.separator + albumFolder),
                FileUtils.afterLastSeparator(filePath, '/'));

        if (!destination.getParentFile().exists()) {
            destination.getParentFile().mkdirs();
        }
        if (!destination.exists()) {
            destination.createNewFile();
        }

        //Copy the file into a public album.
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destination).getChannel();
            // The whole source is copied from position 0. The destination is truncated when it is
            // opened, so an older file with the same name is replaced.
            dst.transferFrom(src, 0, src.size());
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } finally {
                //Show a message.
                MediaScannerConnection.scanFile(context,
                        new String[]{destination.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // The toast is shown from the scan callback, so it appears only
                                // after the media scanner has indexed the copied file. The scan is
                                // requested even if the copy threw. The callback runs on a binder
                                // thread, so the toast is posted to the main thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, context.getString(R.string.save), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
            }
        }
    }

    /**
     * After last separator string.
     *
     * @param stringToSplit   stringToSplit
     * @param separator separator
     * @return the string
     */
    public static String afterLastSeparator(final String stringToSplit, Character separator) {
        int position = stringToSplit.lastIndexOf(separator);
        // The result is the text after the last separator. For example, "a/b/IMG_1.jpg" with '/'
        // gives "IMG_1.jpg". With no separator, the whole string is returned.
        return position >= 0 ? stringToSplit.substring(position + 1, stringToSplit.length()) : stringToSplit;
    }
}
