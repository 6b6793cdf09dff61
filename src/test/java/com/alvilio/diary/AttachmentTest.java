/*
 * Exercises an entry screen's attachments: gallery picks behind a storage permission request,
 * camera shots, audio recording, and the viewer dialog opened from the photo strip. Helpers write
 * a solid 300 by 200 PNG to a given file. They open the screen either on a new entry (list
 * position -1) or on one saved entry at position 0, and fetch the strip's RecyclerView. Picked and
 * shot photos pass through a crop panel, which cropInto confirms and checks. Files the app keeps
 * are expected in a backup folder under the app's files directory, which backupDir creates on
 * demand.
 */
package com.alvilio.diary;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alvilio.diary.activities.EntryActivity;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class AttachmentTest extends AppTest {
    private File backupDir() {
        File dir = new File(app.getFilesDir(), "backup");
        dir.mkdirs();
        return dir;
    }

    private File png(File file) throws Exception {
        // The image is not square, so a square file after cropping shows the crop rewrote it.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private EntryActivity newEntry() {
        // List position -1 opens the screen without an existing entry; entryWith passes 0 instead.
        return start(EntryActivity.class, new Intent(app, EntryActivity.class)
                .putExtra("DATE_SELECTED", new Date().getTime()).putExtra("ENTRY_IN_LIST", -1));
    }

    private EntryActivity entryWith(String... paths) {
        // The entry is added to the shared list and saved before the screen starts, so the screen
        // finds it at position 0 in both the day list and the global list.
        EntryRepository.entries.add(new DiaryEntry(new Date(), "Trip", 1, "Photos", new ArrayList<>(Arrays.asList(paths))));
        EntryStorage.saveEntries(app);
        return start(EntryActivity.class, new Intent(app, EntryActivity.class).putExtra("DATE_SELECTED", new Date().getTime())
                .putExtra("ENTRY_IN_LIST", 0).putExtra("ENTRY_IN_GLOBAL_LIST", 0));
    }

    private RecyclerView strip(Activity entry) {
        return entry.findViewById(R.id.entry_photo_list);
    }

    private Dialog openViewer(Activity entry, int position) {
        // findViewHolderForAdapterPosition returns null for a position not yet bound, so only
        // items the strip has already laid out can be tapped.
        strip(entry).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void cropInto(EntryActivity entry) {
        // Expects the crop panel open, confirms it, then expects the panel hidden and exactly one
        // attachment in the strip.
        assertEquals(View.VISIBLE, entry.findViewById(R.id.crop_holder).getVisibility());
        click(entry, R.id.crop_button);
        assertEquals(View.GONE, entry.findViewById(R.id.crop_holder).getVisibility());
        assertEquals(1, strip(entry).getAdapter().getItemCount());
    }

    @Test
    public void galleryPickAsksStorageThenIsCroppedIntoBackup() throws Exception {
        EntryActivity entry = newEntry();
        click(entry, R.id.entry_add_photo_button);
        click(entry, R.id.gallery_button);
        // The gallery button asks for read and then write storage permission, in that order. The
        // next started activity is the system permission request, not the picker.
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(entry).getLastRequestedPermission().requestedPermissions);
        assertEquals("no pick before the answer", PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(entry).getNextStartedActivityForResult().intent.getAction());

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The permissions are granted in the shadow application as well as reported to the
        // callback, so permission checks made inside the handler also pass.
        entry.onRequestPermissionsResult(0, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick must use request code 1003, and the camera below uses 1002, so the screen can
        // tell the two results apart.
        assertEquals(1003, pick.requestCode);

        Uri picked = Uri.fromFile(png(new File(app.getCacheDir(), "picked.png")));
        shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        cropInto(entry);
        // After the crop, exactly one IMG_ file ending in .png or .jpg must exist in the backup
        // folder.
        assertEquals(1, backupDir().listFiles((dir, name) -> name.matches("IMG_.*\\.(png|jpg)")).length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraShotIsCroppedIntoItsFile() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        EntryActivity entry = newEntry();
        click(entry, R.id.camera_button);
        // Without the camera system feature, the button only shows the no-camera toast and starts
        // nothing.
        assertEquals(app.getString(R.string.no_camera_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivityForResult());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(entry, R.id.camera_button);
        IntentForResult shot = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(1002, shot.requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output URI must belong to the provider whose authority is the app_id_string
        // resource.
        assertEquals(app.getString(R.string.app_id_string), output.getAuthority());

        // The test writes the shot itself to the backup file named by the output URI's last path
        // segment. A capture result returns no data Intent, hence the null, so the screen has to
        // find the image through that file.
        File photo = png(new File(backupDir(), output.getLastPathSegment()));
        shadowOf(entry).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        cropInto(entry);
        // inJustDecodeBounds reads only width and height without decoding pixels. Equal sides show
        // that the 300 by 200 shot was replaced by a square crop.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        assertEquals("the crop overwrote the shot", bounds.outWidth, bounds.outHeight);
    }

    @Test
    public void audioRecordingIsAttached() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        EntryActivity entry = newEntry();
        // With RECORD_AUDIO already granted, the microphone button opens the recording panel at
        // once. Stop hides it and adds the recording to the strip.
        click(entry, R.id.microphone_button);
        assertEquals(View.VISIBLE, entry.findViewById(R.id.audio_record_holder).getVisibility());
        click(entry, R.id.audio_record_stop);
        assertEquals(View.GONE, entry.findViewById(R.id.audio_record_holder).getVisibility());
        assertEquals(1, strip(entry).getAdapter().getItemCount());

        ((EditText) entry.findViewById(R.id.entry_title)).setText("Voice");
        ((EditText) entry.findViewById(R.id.entry_text)).setText("Note");
        click(entry, R.id.entry_save_button);
        EntryStorage.loadEntries(app);
        String path = EntryRepository.entries.get(0).getAttachments().get(0);
        // After a reload from storage, the saved path must be an AUDIO_ file ending in .3gp,
        // directly in the backup folder. The path itself is the failure message.
        assertTrue(path, path.startsWith(backupDir().getPath() + "/AUDIO_") && path.endsWith(".3gp"));
    }

    @Test
    public void leavingWhileRecordingReleasesTheRecorder() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        ActivityController<EntryActivity> screen = Robolectric.buildActivity(EntryActivity.class, new Intent(app, EntryActivity.class)
                .putExtra("DATE_SELECTED", new Date().getTime()).putExtra("ENTRY_IN_LIST", -1)).setup();
        idle();
        click(screen.get(), R.id.microphone_button);
        // The screen's private recorder field is read by reflection so the shadow's state can be
        // followed through the teardown.
        ShadowMediaRecorder recorder = Shadow.extract(ReflectionHelpers.<MediaRecorder>getField(screen.get(), "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void viewerStepsSavesAndDeletes() throws Exception {
        File first = png(new File(backupDir(), "IMG_1.png"));
        File second = png(new File(backupDir(), "IMG_2.png"));
        EntryActivity entry = entryWith(first.getPath(), second.getPath());
        Dialog viewer = openViewer(entry, 0);
        View previous = viewer.findViewById(R.id.entry_item_photo_previous);
        View next = viewer.findViewById(R.id.entry_item_photo_next);
        // With two photos, previous is hidden on the first and next is hidden on the last, and
        // each step updates both buttons.
        assertEquals(View.GONE, previous.getVisibility());
        next.performClick();
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        previous.performClick();
        assertEquals(View.GONE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        viewer.findViewById(R.id.entry_item_photo_show_save).performClick();
        idle();
        // Save copies the shown photo, IMG_1.png, into a folder named after the app inside the
        // public Pictures directory.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(dir, app.getString(R.string.app_name) + "/IMG_1.png").exists());
        assertEquals(app.getString(R.string.text_saved), ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.entry_item_photo_show_delete).performClick();
        // Delete asks a yes/no question. Yes closes the viewer and drops the photo from the strip.
        // After the entry is saved, only the second path remains, and the first file is gone from
        // disk.
        viewer.findViewById(R.id.yes_no_dialog_btn_yes).performClick();
        idle();
        assertFalse(viewer.isShowing());
        assertEquals(1, strip(entry).getAdapter().getItemCount());
        click(entry, R.id.entry_save_button);
        EntryStorage.loadEntries(app);
        assertEquals(Arrays.asList(second.getPath()), EntryRepository.entries.get(0).getAttachments());
        assertFalse(first.exists());
    }

    @Test
    public void photoTapOpensItsOwnEntrysViewerWhileAnotherEntryIsOpen() throws Exception {
        EntryActivity first = entryWith(png(new File(backupDir(), "IMG_1.png")).getPath());
        // A second entry screen starts on top. Tapping the first screen's photo must still return
        // that screen's own viewer dialog, compared by identity.
        entryWith(png(new File(backupDir(), "IMG_2.png")).getPath());
        assertSame(ReflectionHelpers.getField(first, "photoOptionsDialog"), openViewer(first, 0));
    }

    @Test
    public void backInViewerStopsPlayingAudio() throws Exception {
        File audio = new File(backupDir(), "AUDIO_20200101_120000.3gp");
        audio.createNewFile();
        // ShadowMediaPlayer needs media info registered for a data source before it can play. This
        // gives the empty file a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Dialog viewer = openViewer(entryWith(audio.getPath()), 0);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.media_zoom_audio_holder).getVisibility());

        viewer.findViewById(R.id.media_zoom_audio_button).performClick();
        // The viewer's own player field is read by reflection. Back must close the viewer and
        // leave that player in the END state.
        MediaPlayer player = ReflectionHelpers.getField(viewer, "mediaPlayer");
        ShadowMediaPlayer playing = Shadow.extract(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
        viewer.onBackPressed();
        idle();
        assertFalse(viewer.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, playing.getState());
    }
}
