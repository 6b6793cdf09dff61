/*
 * Robolectric tests for app start. On a first run, a lock choice comes before the start button
 * opens StartActivity. A stored PIN puts a lock in front of StartActivity. CountdownTimer must
 * finish only once when resumed twice.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.alvilio.diary.activities.FirstActivity;
import com.alvilio.diary.activities.StartActivity;
import com.alvilio.diary.dialogs.ChoosePasswordDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.ui.CountdownTimer;
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class StartTest extends AppTest {
    @Test
    public void firstRunOffersLockChoiceThenStartOpensCalendar() {
        FirstActivity first = startAfterSplash();
        assertEquals(View.GONE, first.findViewById(R.id.loading_holder).getVisibility());
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice instanceof ChoosePasswordDialog && choice.isShowing());

        choice.findViewById(R.id.choose_password_skip).performClick();
        idle();
        click(first, R.id.start_app);

        assertEquals(StartActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinLockAsksBeforeCalendar() {
        // Clearing the first-time flag skips the lock choice shown on a first run.
        prefs().edit().putBoolean("KEY_FIRST_TIME", false).putInt("KEY_PASSWORD_TYPE", 1)
                .putString("KEY_PASSWORD_PIN", "1234").apply();
        FirstActivity first = startAfterSplash();

        click(first, R.id.start_app);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof PinLockDialog && lock.isShowing());
        // A wrong PIN must keep the dialog open and start nothing; only the stored PIN lets the
        // start button's action go on.
        enterPin(lock, "4321");
        assertTrue("a wrong PIN keeps the lock", lock.isShowing());
        assertNull(shadowOf(first).getNextStartedActivity());

        enterPin(lock, "1234");
        assertEquals(StartActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countdownResumedTwiceFinishesOnce() {
        // A one-slot array lets the anonymous timer count its finishes through an effectively
        // final variable.
        int[] finished = {0};
        CountdownTimer timer = new CountdownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                finished[0]++;
            }
        }.start();
        timer.pause();
        timer.resume();
        // The second resume must not start another countdown; idling 4 seconds, past the 3-second
        // total, would then show two finishes.
        timer.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, finished[0]);
    }
}
