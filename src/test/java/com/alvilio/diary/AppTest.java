package com.alvilio.diary;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alvilio.diary.activities.FirstActivity;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.ForegroundTracker;
import com.tupe.my.baby.diary.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: each test starts with an empty diary, default settings and a
 * foreground tracker of its own application (the app keeps all three in statics, which outlive a
 * test), and the app's AsyncTasks run in line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        // The tracker is cleared before app.onCreate(), so the tracker set up there belongs to
        // this test's application.
        ReflectionHelpers.setStaticField(ForegroundTracker.class, "instance", null);
        app.onCreate();
        // AsyncTask work runs at once on the calling thread. A test that needs to hold it back
        // overrides this again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This is a new list rather than a cleared one, so no reference kept from an earlier test
        // sees this test's entries.
        EntryRepository.entries = new ArrayList<>();
        AppSettings.getInstance().load(app);
    }

    protected SharedPreferences prefs() {
        // The preferences file is named after the package and opened in private mode. Tests read
        // the app's stored settings through it.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. idle() then runs
        // whatever those steps posted to the main looper.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the launcher screen and lets the clock run past its splash. */
    protected FirstActivity startAfterSplash() {
        FirstActivity first = start(FirstActivity.class);
        // Eleven seconds of virtual clock carry it past the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return first;
    }

    /** Types a PIN on a PIN lock dialog's keys. */
    protected void enterPin(Dialog lock, String pin) {
        int[] keys = {R.id.pin_btn_0, R.id.pin_btn_1, R.id.pin_btn_2, R.id.pin_btn_3, R.id.pin_btn_4,
                R.id.pin_btn_5, R.id.pin_btn_6, R.id.pin_btn_7, R.id.pin_btn_8, R.id.pin_btn_9};
        // Each character must be '0' to '9', because the key index is digit - '0' (for example '7'
        // gives 7). Any other character is out of range for keys.
        for (char digit : pin.toCharArray()) {
            lock.findViewById(keys[digit - '0']).performClick();
        }
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void send(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        // The event is recycled after dispatch, so the target must not keep it.
        event.recycle();
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
