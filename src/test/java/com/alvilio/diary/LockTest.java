/*
 * Tests the three lock kinds kept in SharedPreferences, PIN as KEY_PASSWORD_TYPE 1, pattern as 2
 * and safe wheels as 3, on the screens that set them and on the lock dialogs that guard the app.
 * Helpers write a stored lock straight into the preferences. They draw patterns and turn the safe
 * wheel by sending touch events at points computed from the laid-out views, and they simulate
 * leaving and returning by pausing and resuming an activity.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvilio.diary.activities.FirstActivity;
import com.alvilio.diary.activities.PatternSetActivity;
import com.alvilio.diary.activities.PinSetActivity;
import com.alvilio.diary.activities.SafeSetActivity;
import com.alvilio.diary.activities.StartActivity;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.ForegroundTracker;
import com.alvilio.diary.pattern.MyPatternLayout;
import com.alvilio.diary.pattern.PatternListener;
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockTest extends AppTest {
    /**
     * Dot number n of the 3 by 3 pad is DOTS[n - 1]; pattern strings list those numbers in drawing
     * order, as in 1478.
     */
    private static final int[] DOTS = {R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5,
            R.id.img6, R.id.img7, R.id.img8, R.id.img9};

    /**
     * Stores a safe lock whose small wheel value, -72, is what turnSmallWheel produces on
     * SafeSetActivity, so one turn opens it; the medium and big wheels are left unset.
     */
    private void storeSafeCode() {
        prefs().edit().putBoolean("KEY_FIRST_TIME", false).putInt("KEY_PASSWORD_TYPE", 3)
                .putInt("KEY_PASSWORD_SAFE_SMALL_WHEEL", -72).apply();
    }

    private void storePattern(String pattern) {
        prefs().edit().putBoolean("KEY_FIRST_TIME", false).putInt("KEY_PASSWORD_TYPE", 2)
                .putString("KEY_PASSWORD_PATTERN", pattern).apply();
    }

    /**
     * Pauses the activity, lets one second of main-looper time pass and resumes it, then returns
     * the latest dialog so callers get the lock shown on return.
     */
    private Dialog returnToForeground(ActivityController<?> screen) {
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.resume();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private String startedScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Draws dots (1..9) on the pattern pad of a window; the pad finds its dots on window focus. */
    private void draw(View root, int... dots) {
        root.dispatchWindowFocusChanged(true);
        View pad = root.findViewById(R.id.my_pattern_lock);
        for (int i = 0; i < dots.length; i++) {
            View dot = pad.findViewById(DOTS[dots[i] - 1]);
            // Each touch goes to the centre of a dot in the pad's coordinates; the first is a DOWN
            // and the rest are MOVEs, so one gesture crosses the dots in order.
            float x = dot.getX() + dot.getWidth() / 2f, y = dot.getY() + dot.getHeight() / 2f;
            send(pad, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
        }
        send(pad, MotionEvent.ACTION_UP, 0, 0);
        idle();
    }

    /** Turns the small (blue ring) safe wheel 70 degrees clockwise; it snaps to 72. */
    private void turnSmallWheel(View root) {
        View mask = root.findViewById(R.id.imgMask);
        View wheels = (View) mask.getParent();
        // c serves as both x and y of the mask's centre, and r, 85/400 of its width, is the radius
        // the touches follow; for a 400 pixel mask r is 85.
        float c = mask.getWidth() / 2f, r = mask.getWidth() * 85 / 400f;
        send(wheels, MotionEvent.ACTION_DOWN, c, c - r);
        // Moves in 10 degree steps from 12 o'clock up to 70 degrees; because screen y grows
        // downward, x = c + r sin a and y = c - r cos a run clockwise, so 90 degrees would be (c +
        // r, c).
        for (int deg = 10; deg <= 70; deg += 10) {
            double a = Math.toRadians(deg);
            send(wheels, MotionEvent.ACTION_MOVE, c + (float) (r * Math.sin(a)), c - (float) (r * Math.cos(a)));
        }
        send(wheels, MotionEvent.ACTION_UP, c, c);
        // Two seconds of looper time let the wheel finish settling before the caller presses or
        // saves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void pressSafeButton(View root) {
        View mask = root.findViewById(R.id.imgMask);
        float c = mask.getWidth() / 2f;
        // A DOWN and an UP at the centre with no movement between them is the tap that submits the
        // code.
        send((View) mask.getParent(), MotionEvent.ACTION_DOWN, c, c);
        send((View) mask.getParent(), MotionEvent.ACTION_UP, c, c);
    }

    @Test
    public void pinSetRefusesMismatchAndStoresMatchingPin() {
        PinSetActivity screen = start(PinSetActivity.class);
        ((EditText) screen.findViewById(R.id.password_edit_1)).setText("1234");
        ((EditText) screen.findViewById(R.id.password_edit_2)).setText("1243");
        // With the two fields differing, a toast appears and nothing is stored, not even the lock
        // type.
        click(screen, R.id.dialog_password_ok_text);
        assertEquals(app.getString(R.string.pass_no_match), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("KEY_PASSWORD_TYPE"));

        ((EditText) screen.findViewById(R.id.password_edit_2)).setText("1234");
        click(screen, R.id.dialog_password_ok_text);
        assertEquals("1234", prefs().getString("KEY_PASSWORD_PIN", null));
        assertEquals(1, prefs().getInt("KEY_PASSWORD_TYPE", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void patternSetRefusesShortPatternAndStoresConfirmedOne() {
        PatternSetActivity screen = start(PatternSetActivity.class);
        View root = screen.getWindow().getDecorView();
        // Three dots is one too few: a toast appears and the OK control stays hidden.
        draw(root, 1, 2, 3);
        assertEquals("PLEASE CONNECT AL LEAST 4 DOTS", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ok_pattern_text).getVisibility());

        draw(root, 1, 4, 7, 8);
        // OK after four dots only asks for a confirmation; nothing is stored until the same
        // pattern is drawn again, and that second drawing stores it and closes the screen with no
        // further OK.
        click(screen, R.id.ok_pattern_text);
        assertFalse(prefs().contains("KEY_PASSWORD_TYPE"));
        draw(root, 1, 4, 7, 8);
        assertEquals("1478", prefs().getString("KEY_PASSWORD_PATTERN", null));
        assertEquals(2, prefs().getInt("KEY_PASSWORD_TYPE", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setModeGestureStartingBetweenDotsRecordsOnlyItsDots() {
        View root = start(PatternSetActivity.class).getWindow().getDecorView();
        MyPatternLayout pad = root.findViewById(R.id.my_pattern_lock);
        List<String> entered = new ArrayList<>();
        pad.setListener(new PatternListener() {
            @Override
            public void onPatternEntered(String pattern) {
                entered.add(pattern);
            }

            @Override
            public void onMatch() {}

            @Override
            public void onMismatch() {}
        });
        draw(root, 1, 4, 7, 8);
        pad.reset();
        View dot2 = pad.findViewById(R.id.img2), dot3 = pad.findViewById(R.id.img3);
        // The gesture starts halfway between dot 2's left edge and dot 3's right edge, in the gap
        // between them for equal-sized dots, so dot 2 must not be recorded and the pattern is just
        // 3698; the reset keeps 1478's dots out.
        send(pad, MotionEvent.ACTION_DOWN, (dot2.getX() + dot3.getX() + dot3.getWidth()) / 2f, dot2.getY() + dot2.getHeight() / 2f);
        for (int dot : new int[]{3, 6, 9, 8}) {
            View view = pad.findViewById(DOTS[dot - 1]);
            send(pad, MotionEvent.ACTION_MOVE, view.getX() + view.getWidth() / 2f, view.getY() + view.getHeight() / 2f);
        }
        send(pad, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(Arrays.asList("1478", "3698"), entered);
    }

    @Test
    public void safeSetStoresTurnedWheels() {
        SafeSetActivity screen = start(SafeSetActivity.class);
        turnSmallWheel(screen.getWindow().getDecorView());
        click(screen, R.id.set_safe_text);
        assertEquals(3, prefs().getInt("KEY_PASSWORD_TYPE", 0));
        // The 70 degree clockwise turn snaps to 72 and is stored as -72.
        assertEquals(-72, prefs().getInt("KEY_PASSWORD_SAFE_SMALL_WHEEL", 1));
        // The default of 1 in these reads shows the medium and big wheels were written as 0 rather
        // than left absent.
        assertEquals(0, prefs().getInt("KEY_PASSWORD_SAFE_MEDIUM_WHEEL", 1));
        assertEquals(0, prefs().getInt("KEY_PASSWORD_SAFE_BIG_WHEEL", 1));
    }

    @Test
    public void patternAndSafeLocksGuardStart() {
        storePattern("1478");
        FirstActivity first = startAfterSplash();
        click(first, R.id.start_app);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof PatternLockDialog && lock.isShowing());
        draw(lock.getWindow().getDecorView(), 1, 2, 3, 6);
        assertTrue("a wrong pattern keeps the lock", lock.isShowing());
        assertNull(shadowOf(first).getNextStartedActivity());
        draw(lock.getWindow().getDecorView(), 1, 4, 7, 8);
        assertEquals(StartActivity.class.getName(), startedScreen(first));

        storeSafeCode();
        // The same FirstActivity now shows a SafeLockDialog, so the lock kind is read from the
        // preferences on each start tap.
        click(first, R.id.start_app);
        lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof SafeLockDialog && lock.isShowing());
        // Pressing before any turn is a wrong code: the dialog stays, shows the safe_wrong text
        // and starts nothing.
        pressSafeButton(lock.getWindow().getDecorView());
        assertTrue("a wrong code keeps the lock", lock.isShowing());
        assertEquals(app.getString(R.string.safe_wrong),
                ((TextView) lock.findViewById(R.id.set_pin_title)).getText().toString());
        assertNull(shadowOf(first).getNextStartedActivity());
        turnSmallWheel(lock.getWindow().getDecorView());
        pressSafeButton(lock.getWindow().getDecorView());
        assertEquals(StartActivity.class.getName(), startedScreen(first));
    }

    @Test
    public void eachSetScreenLocksOnReturnToForeground() {
        storeSafeCode();
        // Each set screen is guarded by the lock currently stored, not by the kind it sets: the
        // pattern set screen gets the safe lock and, below, the safe set screen gets the pattern
        // lock.
        Dialog lock = returnToForeground(Robolectric.buildActivity(PatternSetActivity.class).setup());
        assertTrue(lock instanceof SafeLockDialog && lock.isShowing());
        pressSafeButton(lock.getWindow().getDecorView());
        assertTrue(lock.isShowing());
        turnSmallWheel(lock.getWindow().getDecorView());
        pressSafeButton(lock.getWindow().getDecorView());
        assertFalse(lock.isShowing());

        storePattern("1478");
        lock = returnToForeground(Robolectric.buildActivity(SafeSetActivity.class).setup());
        assertTrue(lock instanceof PatternLockDialog && lock.isShowing());
        draw(lock.getWindow().getDecorView(), 1, 2, 3, 6);
        assertTrue(lock.isShowing());
        draw(lock.getWindow().getDecorView(), 1, 4, 7, 8);
        assertFalse(lock.isShowing());
    }

    @Test
    public void reusedPatternLockChecksPatternSetAfterItWasBuilt() {
        storePattern("1478");
        ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class).setup();
        Dialog lock = returnToForeground(screen);
        draw(lock.getWindow().getDecorView(), 1, 4, 7, 8);
        assertFalse(lock.isShowing());

        storePattern("3698");
        // After the stored pattern changes, resuming the same activity shows the very same dialog
        // object, and it must accept only the new pattern, so the pattern is not fixed when the
        // dialog is built.
        assertSame(lock, returnToForeground(screen));
        assertTrue(lock.isShowing());
        draw(lock.getWindow().getDecorView(), 1, 4, 7, 8);
        assertTrue("the old pattern no longer unlocks", lock.isShowing());
        draw(lock.getWindow().getDecorView(), 3, 6, 9, 8);
        assertFalse(lock.isShowing());
    }
}
