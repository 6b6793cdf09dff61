/*
 * Robolectric tests for the settings rows and the links opened from the settings and first
 * screens. Entries are saved through EntryStorage and counted by reloading them, so each check
 * sees what is stored rather than what is in memory. When a PIN is stored in preferences, guarded
 * rows raise a PinLockDialog first. The tests check that a reset cancelled or failed at the lock
 * is not run by a later unlock. They also check that an action taken with no lock is not replayed
 * once a lock is passed.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alvilio.diary.activities.FirstActivity;
import com.alvilio.diary.activities.PasswordRecoveryMailActivity;
import com.alvilio.diary.activities.PrivacyPolicyActivity;
import com.alvilio.diary.activities.SettingsActivity;
import com.alvilio.diary.dialogs.ChoosePasswordDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.YesNoDialog;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

public class SettingsTest extends AppTest {
    private void saveOneEntry() {
        EntryRepository.entries.add(new DiaryEntry(new Date(), "Walk", 2, "In the park", new ArrayList<String>()));
        EntryStorage.saveEntries(app);
    }

    private int storedEntries() {
        // Swaps in an empty list before loading, so the count comes only from what loadEntries
        // reads and not from entries still in memory.
        EntryRepository.entries = new ArrayList<>();
        EntryStorage.loadEntries(app);
        return EntryRepository.entries.size();
    }

    private void confirmReset(SettingsActivity settings) {
        click(settings, R.id.settings_reset_all_data);
        // Reset must ask first with a yes/no dialog; the yes click and the idle let its handler
        // run.
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question instanceof YesNoDialog && question.isShowing());
        question.findViewById(R.id.yes_no_dialog_btn_yes).performClick();
        idle();
    }

    @Test
    public void resetAllDataEmptiesTheDiary() {
        saveOneEntry();
        SettingsActivity settings = start(SettingsActivity.class);
        confirmReset(settings);

        assertTrue(EntryRepository.entries.isEmpty());
        assertEquals(0, storedEntries());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void cancelledResetIsNotDoneByALaterUnlock() {
        // Password type 1 with a stored PIN turns the lock on, so the confirmed reset below is
        // held behind a PIN dialog.
        prefs().edit().putInt("KEY_PASSWORD_TYPE", 1).putString("KEY_PASSWORD_PIN", "1234").apply();
        saveOneEntry();
        SettingsActivity settings = start(SettingsActivity.class);
        confirmReset(settings);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof PinLockDialog && lock.isShowing());
        lock.findViewById(R.id.pin_btn_cancel).performClick();
        idle();

        // The unlock for this unrelated row must run only its own action, opening the recovery
        // mail screen, and not the reset cancelled above.
        click(settings, R.id.settings_recovery_mail);
        lock = ShadowDialog.getLatestDialog();
        enterPin(lock, "1234");

        assertEquals(1, EntryRepository.entries.size());
        assertEquals(1, storedEntries());
        assertEquals(PasswordRecoveryMailActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedResetIsNotDoneByTheUnlockOnReturnToTheApp() {
        prefs().edit().putInt("KEY_PASSWORD_TYPE", 1).putString("KEY_PASSWORD_PIN", "1234").apply();
        saveOneEntry();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        confirmReset(controller.get());
        Dialog lock = ShadowDialog.getLatestDialog();
        enterPin(lock, "4321");
        // Leaves and returns to the app after the wrong PIN. The correct PIN typed into the same
        // dialog then only unlocks, and the entry must stay stored.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.resume();
        enterPin(lock, "1234");

        assertFalse(lock.isShowing());
        assertEquals(1, storedEntries());
    }

    @Test
    public void recoveryMailVisitWithoutLockLeavesThePasswordRowUnlockAlone() {
        SettingsActivity settings = start(SettingsActivity.class);
        click(settings, R.id.settings_recovery_mail);
        // With no password set, the recovery mail screen opens at once. getNextStartedActivity
        // takes that intent off the queue, so the null check below sees only later starts.
        assertEquals(PasswordRecoveryMailActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        prefs().edit().putInt("KEY_PASSWORD_TYPE", 1).putString("KEY_PASSWORD_PIN", "1234").apply();
        click(settings, R.id.settings_password);
        // The correct PIN must lead to choosing a password, not to a replay of the earlier
        // recovery mail visit.
        enterPin(ShadowDialog.getLatestDialog(), "1234");

        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChoosePasswordDialog);
    }

    @Test
    public void rateBugReportAndPrivacyLinks() {
        SettingsActivity settings = start(SettingsActivity.class);
        click(settings, R.id.settings_rate_app);
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating link is a market URI built from the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

        click(settings, R.id.settings_bug);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The bug report is a chooser wrapping a mailto SENDTO intent addressed to the support
        // mailbox.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("diary.alvilio@gmail.com", mail.getData().getSchemeSpecificPart());

        FirstActivity first = start(FirstActivity.class);
        click(first, R.id.privacy_policy_text);
        Intent privacy = shadowOf(first).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyPolicyActivity policy = start(PrivacyPolicyActivity.class, privacy);
        TextView link = policy.findViewById(R.id.txtPrivacyPolicyLink);
        String page = "https://unity.com/legal/privacy-policy";
        Layout lines = link.getLayout();
        // Finds a point inside the link: three characters into the URL within the text, at that
        // character's horizontal position plus padding, and at the vertical middle of its line. A
        // down and up there must start a view of the URL.
        int at = link.getText().toString().indexOf(page) + 3, line = lines.getLineForOffset(at);
        float x = link.getTotalPaddingLeft() + lines.getPrimaryHorizontal(at);
        float y = link.getTotalPaddingTop() + (lines.getLineTop(line) + lines.getLineBottom(line)) / 2f;
        send(link, MotionEvent.ACTION_DOWN, x, y);
        send(link, MotionEvent.ACTION_UP, x, y);
        Intent view = shadowOf(policy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());
    }
}
