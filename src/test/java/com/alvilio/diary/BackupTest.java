/*
 * Drives the Drive backup screen through sign-in, backup, restore and log-out, with the network
 * type and the sign-in result set by the test. Before each test the system property drive.dir
 * points at a fresh temporary folder. Afterwards the property is cleared and the account signed
 * out, so neither carries into the next test. signIn starts the screen, answers the account picker
 * it launches, and checks the welcome text. Backup and restore both wait for a yes to the
 * overwrite question before their result toast.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.alvilio.diary.activities.GDriveActivity;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.helpers.FileUtils;
import com.alvilio.diary.ui.DiaryEntry;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.tupe.my.baby.diary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class BackupTest extends AppTest {
    private static final String ACCOUNT = "diary.user@example.com";
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    @Before
    public void useTempDrive() {
        // This runs before any screen starts; the unreadable-drive test later replaces the value
        // with a plain file's path.
        System.setProperty("drive.dir", drive.getRoot().getPath());
    }

    @After
    public void forgetDriveAndAccount() {
        System.clearProperty("drive.dir");
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    private void connect(int type) {
        // The shadowed ConnectivityManager reports a connected network of the given type. The
        // tests use WIFI, and MOBILE when they expect a warning before restore.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private GDriveActivity signIn(int result, Intent data) {
        GDriveActivity screen = start(GDriveActivity.class);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The screen launches its account picker with request code 0 as soon as it starts. The
        // given result and data are fed back as the picker's answer.
        assertEquals(0, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, result, data);
        idle();
        return screen;
    }

    private GDriveActivity signIn() {
        // A successful answer carries the account name under KEY_ACCOUNT_NAME, and the welcome
        // text must show it through the login_welcome format.
        GDriveActivity screen = signIn(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(app.getString(R.string.login_welcome, ACCOUNT), text(screen.findViewById(R.id.login_welcome)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btns_holder).getVisibility());
        return screen;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Checks the open question's text and answers yes. */
    private void answerYes(int question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(question), text(dialog.findViewById(R.id.yes_no_dialog_popup_text)));
        dialog.findViewById(R.id.yes_no_dialog_btn_yes).performClick();
        idle();
    }

    @Test
    public void backupAndRestoreOverWifiBringEntriesAndAttachmentBack() throws Exception {
        // The attachment sits in the same folder as the backup file, and restore must bring it
        // back.
        File photo = new File(FileUtils.getBackupFile(app).getParentFile(), "IMG_20240101_120000.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        EntryRepository.entries = new ArrayList<>(Collections.singletonList(new DiaryEntry(new Date(1000L),
                "Walk", 2, "In the park", new ArrayList<>(Collections.singletonList(photo.getPath())))));
        EntryStorage.saveEntries(app);
        connect(ConnectivityManager.TYPE_WIFI);
        GDriveActivity screen = signIn();

        click(screen, R.id.login_backup);
        answerYes(R.string.overwrite_data);

        // The entries are cleared and the photo is deleted before restoring, which proves both
        // return with the same path and bytes.
        EntryStorage.resetEntries(app);
        assertTrue(photo.delete());
        click(screen, R.id.login_restore);
        answerYes(R.string.overwrite_data);

        assertEquals(1, EntryRepository.entries.size());
        assertEquals("Walk", EntryRepository.entries.get(0).getTitle());
        assertEquals(Collections.singletonList(photo.getPath()), EntryRepository.entries.get(0).getAttachments());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(photo.toPath()));
    }

    /** Taps backup or restore, answers the overwrite question with yes and checks the toast. */
    private void confirmAndSee(GDriveActivity screen, int button, int toast) {
        click(screen, button);
        answerYes(R.string.overwrite_data);
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedLocalZipFailsBackupAndRestoreAndKeepsTheDriveBackup() {
        EntryRepository.entries = new ArrayList<>(Collections.singletonList(new DiaryEntry(new Date(1000L),
                "Walk", 2, "In the park", new ArrayList<String>())));
        EntryStorage.saveEntries(app);
        connect(ConnectivityManager.TYPE_WIFI);
        GDriveActivity screen = signIn();
        File zip = new File(FileUtils.getInternalDir(app), app.getString(R.string.backup_file_name_we));

        // A directory at the local zip's path blocks writing it, so backup fails. Once the
        // directory is removed, backup succeeds and leaves a good copy on the drive.
        assertTrue(zip.mkdir());
        confirmAndSee(screen, R.id.login_backup, R.string.file_backed_fail);
        assertTrue(zip.delete());
        confirmAndSee(screen, R.id.login_backup, R.string.file_backed_up);

        // With the path blocked again, backup and restore both fail. Once the block is removed,
        // restore still brings back Walk, so the failed backup did not spoil the drive copy.
        assertTrue(zip.delete() && zip.mkdir());
        confirmAndSee(screen, R.id.login_backup, R.string.file_backed_fail);
        EntryStorage.resetEntries(app);
        confirmAndSee(screen, R.id.login_restore, R.string.file_restore_fail);

        assertTrue(zip.delete());
        confirmAndSee(screen, R.id.login_restore, R.string.file_restored);
        assertEquals("Walk", EntryRepository.entries.get(0).getTitle());
    }

    @Test
    public void unreadableDriveFailsBackupAndRestoreAloud() throws Exception {
        // newFile creates an empty regular file, so the drive path names a file rather than a
        // folder, and both operations must report failure.
        System.setProperty("drive.dir", drive.newFile().getPath());
        connect(ConnectivityManager.TYPE_WIFI);
        GDriveActivity screen = signIn();
        confirmAndSee(screen, R.id.login_backup, R.string.file_backed_fail);
        confirmAndSee(screen, R.id.login_restore, R.string.file_restore_fail);
    }

    @Test
    public void cancelledSignInFailsOnceAndLeaves() {
        // A cancelled picker must show login_failed exactly once and finish the screen.
        GDriveActivity screen = signIn(Activity.RESULT_CANCELED, null);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void restoreOverMobileDataWarnsThenAsksToOverwrite() {
        connect(ConnectivityManager.TYPE_MOBILE);
        GDriveActivity screen = signIn();
        click(screen, R.id.login_restore);
        Dialog warning = ShadowDialog.getLatestDialog();
        // Over mobile data, restore first shows a yes/no warning. Yes closes it and leads to the
        // usual overwrite question.
        assertEquals(app.getString(R.string.text_no), text(warning.findViewById(R.id.yes_no_dialog_btn_no)));
        assertEquals(app.getString(R.string.text_yes), text(warning.findViewById(R.id.yes_no_dialog_btn_yes)));
        answerYes(R.string.no_wifi);
        assertFalse(warning.isShowing());
        answerYes(R.string.overwrite_data);
    }

    @Test
    public void logOutForgetsTheAccountAndLeaves() {
        GDriveActivity screen = signIn();
        click(screen, R.id.login_logout);
        // After log-out, no last signed-in account remains and the screen finishes.
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertTrue(screen.isFinishing());
    }
}
