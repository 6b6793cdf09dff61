/*
 * Receives broadcasts and runs the diary reminder: a turn-on or boot broadcast reads the saved
 * time and mode and sets a repeating wake-up alarm, a turn-off broadcast cancels it, and a
 * broadcast with no action shows the reminder notification. The alarm's own intent carries no
 * action, so each firing comes back into onReceive down the null-action branch. The fields hold
 * the context, alarm manager and pending intent that the private methods share within one
 * onReceive call.
 */
package com.alvilio.diary.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.alvilio.diary.activities.FirstActivity;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.tupe.my.baby.diary.R;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    AlarmManager alarmManager;
    PendingIntent alarmIntent;
    Calendar calendar;
    Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // scheduleAlarm and cancelAlarm read appContext, so it must be set before the switch calls
        // them.
        appContext = context.getApplicationContext();
        String action = intent.getAction();
        // The intent built in scheduleAlarm names this class but sets no action, so a fired alarm
        // arrives here.
        if (action==null) {
            showNotification(context);
        } else {
            switch (action) {
                case "alarm.turn.on":
                    scheduleAlarm();
                    break;
                case "alarm.turn.off":
                    cancelAlarm();
                    break;
                // AlarmManager alarms do not survive a reboot, so boot schedules the alarm again
                // from the saved settings.
                case "android.intent.action.BOOT_COMPLETED":
                    scheduleAlarm();
                    break;
            }
        }
    }

    private void scheduleAlarm() {
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(appContext, AlarmReceiver.class);
        intentAlarm.putExtra("START_ALARM", true);
        // Request code 1001 and the same component let cancelAlarm rebuild a matching
        // PendingIntent; the matching ignores extras, so START_ALARM is not needed there.
        alarmIntent= PendingIntent.getBroadcast(appContext, 1001, intentAlarm, 0);

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.load(appContext);
        int reminderMode = appSettings.getReminderMode();
        String reminderTime = appSettings.getReminderTime();

        // reminder time is stored as "hh:mm,AM" / "hh:mm,PM"
        int startHour = Integer.parseInt(reminderTime.substring(0, 2));
        // The string must have at least 8 characters in that layout, or substring or parseInt
        // throws. For example, "07:30,PM" gives hour 7, minute 30 and PM.
        int startMinute = Integer.parseInt(reminderTime.substring(3, 5));
        boolean isPM = reminderTime.substring(6, 8).equalsIgnoreCase("PM");

        // Modes other than 1 to 3 keep this daily interval.
        long interval = AlarmManager.INTERVAL_DAY;

        // 1 = daily, 2 = weekly, 3 = monthly
        switch (reminderMode) {
            case 1: interval = AlarmManager.INTERVAL_DAY; break;
            case 2: interval = AlarmManager.INTERVAL_DAY * 7; break;
            // Monthly is a fixed 30 days, so it drifts against calendar months.
            case 3: interval = AlarmManager.INTERVAL_DAY * 30; break;
        }

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // HOUR runs 0 to 11, so the stored 12 is hour 0 of its half of the day.
        calendar.set(Calendar.HOUR, startHour % 12);
        calendar.set(Calendar.MINUTE, startMinute);
        calendar.set(Calendar.AM_PM, isPM ? Calendar.PM : Calendar.AM);
        // A time already past today starts at its next occurrence instead of firing at once.
        long startTime = calendar.getTimeInMillis();
        // Only one interval is added. For example, at 8 PM a daily 07:30 PM reminder starts
        // tomorrow at 7:30 PM, and a weekly one starts seven days from today.
        if (startTime <= System.currentTimeMillis()) startTime += interval;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime,
                interval, alarmIntent);
    }

    private void cancelAlarm() {
        // On an instance where scheduleAlarm never ran, both fields are null, so they are rebuilt
        // here.
        if (alarmManager==null) {
            alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        }

        if (alarmIntent==null) {
            Intent intentAlarm = new Intent(appContext, AlarmReceiver.class);
            // Same class, request code and flags as in scheduleAlarm, so this matches the
            // scheduled alarm's intent.
            alarmIntent = PendingIntent.getBroadcast(appContext, 1001, intentAlarm, 0);
            alarmIntent.cancel();
        }

        if (alarmManager!=null && alarmIntent!=null) alarmManager.cancel(alarmIntent);
    }

    private void showNotification(Context context) {
        // if we came here, that means the alarm has gone off. Display a notification in status bar
        PendingIntent intent = PendingIntent.getActivity(context, 1000,
                new Intent(context, FirstActivity.class), 0);

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.load(context);
        int notifyColor = appSettings.getFontColor();
        int reminderMode = appSettings.getReminderMode();
        String notifyMessage = "";

        // Unknown modes fall back to the daily text, as scheduleAlarm falls back to a daily
        // interval.
        switch (reminderMode) {
            case 1:
                notifyMessage = AppUtils.getLocalizedString(context, R.string.notification_daily);
                break;
            case 2:
                notifyMessage = AppUtils.getLocalizedString(context, R.string.notification_weekly);
                break;
            case 3:
                notifyMessage = AppUtils.getLocalizedString(context, R.string.notification_monthly);
                break;
            default:
                notifyMessage = AppUtils.getLocalizedString(context, R.string.notification_daily);
                break;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(context.getString(R.string.app_name))
                .setColor(notifyColor)
                .setContentText(notifyMessage);
        mBuilder.setContentIntent(intent);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        // Auto-cancel dismisses the notification once the user taps it to open FirstActivity.
        mBuilder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1000 makes each reminder replace the previous one instead of stacking.
        notificationManager.notify(1000, mBuilder.build());
    }

}
