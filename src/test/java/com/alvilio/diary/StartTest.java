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
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class StartTest extends AppTest {
    private FirstActivity startAfterSplash() {
        FirstActivity first = start(FirstActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, first.findViewById(R.id.loading_holder).getVisibility());
        return first;
    }

    @Test
    public void firstRunOffersLockChoiceThenStartOpensCalendar() {
        FirstActivity first = startAfterSplash();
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
        prefs().edit().putBoolean("KEY_FIRST_TIME", false).putInt("KEY_PASSWORD_TYPE", 1)
                .putString("KEY_PASSWORD_PIN", "1234").apply();
        FirstActivity first = startAfterSplash();

        click(first, R.id.start_app);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof PinLockDialog && lock.isShowing());
        for (int id : new int[]{R.id.pin_btn_4, R.id.pin_btn_3, R.id.pin_btn_2, R.id.pin_btn_1}) {
            lock.findViewById(id).performClick();
        }
        assertTrue("a wrong PIN keeps the lock", lock.isShowing());
        assertNull(shadowOf(first).getNextStartedActivity());

        for (int id : new int[]{R.id.pin_btn_1, R.id.pin_btn_2, R.id.pin_btn_3, R.id.pin_btn_4}) {
            lock.findViewById(id).performClick();
        }
        idle();
        assertEquals(StartActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }
}
