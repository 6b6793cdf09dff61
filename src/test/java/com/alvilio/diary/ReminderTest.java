/*
 * Robolectric tests for reminders. They set a reminder through the screen's buttons or by writing
 * the reminder preferences, then pass intents straight to AlarmReceiver.onReceive. They check what
 * the shadowed AlarmManager and NotificationManager recorded. Scheduling is judged by the stored
 * mode and time, the alarm's trigger time and interval, and the receiver's enabled state; firing
 * is judged by the posted notification's text and content intent.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alvilio.diary.activities.FirstActivity;
import com.alvilio.diary.activities.ReminderActivity;
import com.alvilio.diary.receivers.AlarmReceiver;
import com.tupe.my.baby.diary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class ReminderTest extends AppTest {
    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Converts the alarm's epoch trigger into a Calendar in the default time zone, so the hour and
     * minute checks use local wall-clock time.
     */
    private Calendar triggerOf(ScheduledAlarm alarm) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.getTriggerAtMs());
        return time;
    }

    /**
     * Reads the notification posted under id 1000, the id these tests expect the reminder to use.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1000);
    }

    @Test
    public void remindersAreScheduledNotifyAndTurnOff() {
        ReminderActivity screen = start(ReminderActivity.class);
        // The steps cancel in pairs: the hour goes up twice and down once, and the minute goes up
        // twice and down once. The net change is one hour, one minute and a single AM/PM toggle.
        for (int id : new int[]{R.id.plus_hour, R.id.plus_minute, R.id.plus_minute, R.id.minus_minute,
                R.id.plus_hour, R.id.minus_hour, R.id.plus_am_pm}) {
            click(screen, id);
        }
        click(screen, R.id.reminder_weekly);
        click(screen, R.id.reminder_set);
        assertEquals(2, prefs().getInt("KEY_REMINDER_MODE", 0));
        assertEquals("03:01,AM", prefs().getString("KEY_REMINDER_TIME", ""));
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Mode 2 is the weekly choice, so the alarm must repeat every seven days.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(3, triggerOf(alarm).get(Calendar.HOUR_OF_DAY));
        assertEquals(1, triggerOf(alarm).get(Calendar.MINUTE));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, AlarmReceiver.class)));

        // Fires the alarm by hand: the intent saved inside the scheduled PendingIntent goes
        // straight to a fresh receiver.
        Intent firing = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, firing);
        assertEquals(FirstActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        click(screen, R.id.reminder_off);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(app.getString(R.string.reminder_not_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeTappedBeforeAPauseIsTheOneSet() {
        ActivityController<ReminderActivity> controller = Robolectric.buildActivity(ReminderActivity.class).setup();
        click(controller.get(), R.id.reminder_weekly);
        // The pause and resume between tapping weekly and pressing set must not lose the tapped
        // mode.
        controller.pause().resume();
        click(controller.get(), R.id.reminder_set);
        assertEquals(2, prefs().getInt("KEY_REMINDER_MODE", 0));
    }

    @Test
    public void twelveOClockIsNoonForPmAndMidnightForAm() {
        prefs().edit().putInt("KEY_REMINDER_MODE", 1).putString("KEY_REMINDER_TIME", "12:30,PM").apply();
        // The turn-on action makes the receiver schedule from the stored mode and time; 12 PM must
        // become hour 12 and 12 AM hour 0.
        new AlarmReceiver().onReceive(app, new Intent("alarm.turn.on"));
        assertEquals(12, triggerOf(alarms().peekNextScheduledAlarm()).get(Calendar.HOUR_OF_DAY));

        prefs().edit().putString("KEY_REMINDER_TIME", "12:30,AM").apply();
        new AlarmReceiver().onReceive(app, new Intent("alarm.turn.on"));
        assertEquals(0, triggerOf(alarms().peekNextScheduledAlarm()).get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void timePastTodayStartsAtItsNextOccurrence() {
        prefs().edit().putInt("KEY_REMINDER_MODE", 1).putString("KEY_REMINDER_TIME", "12:00,AM").apply();
        // Midnight has already passed today, so the boot-time schedule must land tomorrow: later
        // than now, but at most one day ahead.
        new AlarmReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
        long trigger = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger > System.currentTimeMillis());
        assertTrue(trigger <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void weeklyTextEvenWhenSettingsWereNotLoaded() {
        prefs().edit().putInt("KEY_REMINDER_MODE", 2).apply();
        // An explicit intent with no action, with only the mode stored and no time, must still
        // give the weekly notification text.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(app.getString(R.string.notification_weekly),
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
