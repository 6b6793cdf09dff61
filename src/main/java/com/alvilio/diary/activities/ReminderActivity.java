/*
 * Shows a screen for choosing how often a reminder fires (off, daily, weekly or monthly) and at
 * what 12-hour time, then stores the choice in AppSettings and switches the AlarmReceiver
 * component on or off. onCreate reads the settings and requests a banner ad, setupViews lays out
 * the rows and highlights the current mode, and showTime splits the stored time into the hour,
 * minute and AM/PM fields. Picking daily, weekly or monthly only changes reminderMode in memory
 * until Set saves it with the edited time, while Off saves and disables at once. On each resume
 * the theme is reapplied and the activity becomes the background listener, so a return to the
 * foreground can raise the stored lock dialog unless skipLockCheck was set while an interstitial
 * was showing.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.receivers.AlarmReceiver;
import com.tupe.my.baby.diary.R;

/**
 * Acts as the click handler for every button, the callback for all three lock dialogs, the
 * foreground/background listener and the receiver of both banner and interstitial results, so each
 * of those flows ends in a method of this class.
 */
public class ReminderActivity extends Activity implements
        View.OnClickListener,
        PatternLockDialog.PatternCallback,
        PinLockDialog.PinCallback,
        SafeLockDialog.SafeLockListener,
        MyForegroundListenerApplication.BackgroundListener,
        AlvilioAdManager.BannerAdListener,
        AlvilioAdManager.AdResultListener {
    private int paperTheme;
    private int buttonTheme;
    private int textColor;
    /**
     * Index 0 to 3 of the selected row, in the order Off, Daily, Weekly, Monthly; tapping Daily,
     * Weekly or Monthly changes only this field, and it reaches AppSettings only when Set is
     * pressed.
     */
    private int reminderMode;
    /**
     * Stored time string that showTime cuts by fixed positions, so it must keep the exact
     * eight-character layout that the Set handler writes.
     */
    private String reminderTime;
    /**
     * One-shot flag: set when the back interstitial is shown and cleared by the next
     * onReturnFromBackground, so returning from the ad does not bring up a lock dialog.
     */
    private boolean skipLockCheck;
    AppSettings settings;
    LayoutSizes layoutHelper;
    Display display;
    Typeface typeface;
    /**
     * Row backgrounds for the highlighted and plain mode buttons, both looked up by the
     * buttonTheme suffix and rebuilt by setupViews and again by every refreshTheme.
     */
    Drawable selectedBackground;
    Drawable unselectedBackground;

    RelativeLayout bannerHolder, backgroundLayout, entryPaperOverlay, calendarHeader;

    LinearLayout timeHolder;
    LinearLayout entryContentHolder;

    AdView adView;

    PinLockDialog pinLockDialog;
    PatternLockDialog patternLockDialog;
    SafeLockDialog safeLockDialog;

    /**
     * Both created lazily by the first enableAlarm or disableAlarm call and then reused.
     */
    PackageManager packageManager;
    ComponentName alarmReceiverComponent;

    TextView
            reminderTitle,
            reminderSet,
            reminderOff,
            reminderDaily,
            reminderWeekly,
            reminderMonthly,
            timeSplitter,
            editHour,
            editMinute,
            editAmPm;

    ImageView
            backButton,
            plusHour,
            minusHour,
            plusMinute,
            minusMinute,
            plusAmPm,
            minusAmPm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        bannerHolder = findViewById(R.id.BannerHolder);

        // The layout is computed from the display before setupViews runs, because setupViews reads
        // getListParams and getRowHeight to size its views.
        layoutHelper = LayoutSizes.getInstance();
        display = getWindowManager().getDefaultDisplay();
        layoutHelper.computeLayout(display);

        settings = AppSettings.getInstance();
        typeface = settings.getFont();
        paperTheme = settings.getPaperStyle();
        textColor = settings.getFontColor();

        reminderMode = settings.getReminderMode();
        reminderTime = settings.getReminderTime();

        // Used as a numeric suffix in drawable names, so a value of 3 selects
        // "btn_settings_list_3" and "btn_settings_list_sel_3".
        buttonTheme = settings.getSavedFontColor();

        // This activity is passed as the listener, so the returned view is placed on screen only
        // once onBannerLoaded reports success.
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);

        // setupViews must run first, because showTime writes into the hour, minute and AM/PM views
        // that setupViews looks up.
        setupViews();
        showTime();
    }

    /**
     * Reads the font, paper, text colour and button theme from settings again and applies them; it
     * runs at the end of setupViews and on every onResume, and the null checks let it do nothing
     * for views that have not been found yet.
     */
    private void refreshTheme() {
        typeface = settings.getFont();
        paperTheme = settings.getPaperStyle();
        textColor = settings.getFontColor();

        // The mode is not read again: a mode tapped before a pause stays the one Set saves.
        reminderTime = settings.getReminderTime();

        buttonTheme = settings.getSavedFontColor();

        // Context.getDrawable(int) exists only from API 21, so older devices go through
        // Resources.getDrawable; both branches resolve the same name to an id with getIdentifier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unselectedBackground = getDrawable(
                    getResources().getIdentifier("btn_settings_list_" + buttonTheme,
                            "drawable",
                            getPackageName()
                    )
            );

        } else {
            unselectedBackground = getResources().getDrawable(
                    getResources().getIdentifier("btn_settings_list_" + buttonTheme,
                            "drawable",
                            getPackageName()
                    )
            );

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            selectedBackground = getDrawable(
                    getResources().getIdentifier("btn_settings_list_sel_" + buttonTheme,
                            "drawable",
                            getPackageName()
                    )
            );
        } else {
            selectedBackground = getResources().getDrawable(
                    getResources().getIdentifier("btn_settings_list_sel_" + buttonTheme,
                            "drawable",
                            getPackageName()
                    )
            );
        }

        if (reminderTitle != null) {
            reminderTitle.setTypeface(typeface);
            // The title is always white, whatever text colour the settings hold.
            reminderTitle.setTextColor(Color.WHITE);

            reminderTitle.setText(
                    AppUtils.getLocalizedString(getApplicationContext(),
                    R.string.reminders_title)
            );

        }

        // The page background and the paper overlay are also chosen by name, from "bg" plus the
        // saved font colour and "paper_" plus the paper style.
        if (backgroundLayout != null) {
            backgroundLayout.setBackgroundResource(
                    getResources().getIdentifier("bg" + settings.getSavedFontColor(),
                    "drawable",
                    getPackageName()
                    )
            );

        }

        if (entryPaperOverlay != null) {
            entryPaperOverlay.setBackgroundResource(
                    getResources().getIdentifier("paper_" + paperTheme,
                    "drawable",
                    getPackageName()
                    )
            );

        }

        if (reminderOff != null) {
            reminderOff.setTypeface(typeface);
            reminderOff.setTextColor(textColor);
        }

        if (reminderDaily != null) {
            reminderDaily.setTypeface(typeface);
            reminderDaily.setTextColor(textColor);
        }

        if (reminderWeekly != null) {
            reminderWeekly.setTypeface(typeface);
            reminderWeekly.setTextColor(textColor);
        }

        if (reminderMonthly != null) {
            reminderMonthly.setTypeface(typeface);
            reminderMonthly.setTextColor(textColor);
        }

        if (timeSplitter != null) {
            timeSplitter.setTypeface(typeface);
            timeSplitter.setTextColor(textColor);
        }

        if (reminderSet != null) {
            reminderSet.setTypeface(typeface);
            reminderSet.setTextColor(textColor);
        }

        if (editHour != null) {
            editHour.setTypeface(typeface);
            editHour.setTextColor(textColor);
        }

        if (editMinute != null) {
            editMinute.setTypeface(typeface);
            editMinute.setTextColor(textColor);
        }

        if (editAmPm != null) {
            editAmPm.setTypeface(typeface);
            editAmPm.setTextColor(textColor);
        }

        // The plus and minus arrows are tinted with the text colour, so they match the digits they
        // change.
        if (plusHour != null) {
            plusHour.setColorFilter(textColor);
        }

        if (minusHour != null) {
            minusHour.setColorFilter(textColor);
        }

        if (plusMinute != null) {
            plusMinute.setColorFilter(textColor);
        }

        if (minusMinute != null) {
            minusMinute.setColorFilter(textColor);
        }

        if (plusAmPm != null) {
            plusAmPm.setColorFilter(textColor);
        }

        if (minusAmPm != null) {
            minusAmPm.setColorFilter(textColor);
        }

    }

    /**
     * Finds and sizes every view, wires this activity as the click listener, and sets which mode
     * row looks selected; it runs once from onCreate before showTime.
     */
    private void setupViews() {
        // Starts each new screen with the lock check active.
        skipLockCheck = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unselectedBackground = getDrawable(
                    getResources().getIdentifier("btn_settings_list_" + buttonTheme,
                            "drawable",
                            getPackageName()
                    )
            );
        } else {
            unselectedBackground = getResources().getDrawable(
                    getResources().getIdentifier("btn_settings_list_" + buttonTheme,
                            "drawable",
                            getPackageName()
                    )
            );
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            selectedBackground = getDrawable(
                    getResources().getIdentifier("btn_settings_list_sel_" + buttonTheme,
                            "drawable",
                            getPackageName()
                    )
            );
        } else {
            selectedBackground = getResources().getDrawable(
                    getResources().getIdentifier("btn_settings_list_sel_" + buttonTheme,
                            "drawable",
                            getPackageName()
                    )
            );
        }

        backgroundLayout = findViewById(R.id.background_layout);
        entryPaperOverlay = findViewById(R.id.entry_paper_overlay);

        entryContentHolder = findViewById(R.id.entry_content_holder);
        // The rows take the shared list size from LayoutSizes, and the header is one row high
        // across the full width.
        entryContentHolder.setLayoutParams(layoutHelper.getListParams());

        calendarHeader = findViewById(R.id.calendar_header);
        RelativeLayout.LayoutParams hLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, layoutHelper.getRowHeight()
        );
        calendarHeader.setLayoutParams(hLayout);

        backButton = findViewById(R.id.entry_back_button);
        backButton.setLayoutParams(layoutHelper.getLeftMiddleParams());
        backButton.setOnClickListener(this);

        reminderTitle = findViewById(R.id.reminder_title);

        reminderOff = findViewById(R.id.reminder_off);
        reminderOff.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.reminder_off));
        reminderOff.setOnClickListener(this);

        reminderDaily = findViewById(R.id.reminder_daily);
        reminderDaily.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.reminder_daily));
        reminderDaily.setOnClickListener(this);

        reminderWeekly = findViewById(R.id.reminder_weekly);
        reminderWeekly.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.reminder_weekly));
        reminderWeekly.setOnClickListener(this);

        reminderMonthly = findViewById(R.id.reminder_monthly);
        reminderMonthly.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.reminder_monthly));
        reminderMonthly.setOnClickListener(this);

        timeHolder = findViewById(R.id.reminder_time_holder);

        // The time box is 55% of the list width and 0.75 of that width divided by 2.66 high; for a
        // 1000 px list that gives floor(550.0) = 550 by floor(750 / 2.66) = floor(281.95) = 281.
        LinearLayout.LayoutParams llTime = new LinearLayout.LayoutParams(
                (int) Math.floor(layoutHelper.getListParams().width * 0.55f),
                (int) Math.floor(
                        (layoutHelper.getListParams().width * 0.75f) / 2.66f
                )
        );

        timeHolder.setLayoutParams(llTime);

        // Each arrow is about a third of the box in both directions; with the box above, floor(550
        // / 3.1) = 177 by floor(281 / 3.0) = 93, and all six arrows are given this one params
        // object.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) Math.floor(llTime.width / 3.1f),
                (int) Math.floor(llTime.height / 3.0f)
        );

        plusHour = findViewById(R.id.plus_hour);
        plusHour.setLayoutParams(lp);
        plusHour.setOnClickListener(this);

        minusHour = findViewById(R.id.minus_hour);
        minusHour.setLayoutParams(lp);
        minusHour.setOnClickListener(this);

        plusMinute = findViewById(R.id.plus_minute);
        plusMinute.setLayoutParams(lp);
        plusMinute.setOnClickListener(this);

        minusMinute = findViewById(R.id.minus_minute);
        minusMinute.setLayoutParams(lp);
        minusMinute.setOnClickListener(this);

        plusAmPm = findViewById(R.id.plus_am_pm);
        plusAmPm.setLayoutParams(lp);
        plusAmPm.setOnClickListener(this);

        minusAmPm = findViewById(R.id.minus_am_pm);
        minusAmPm.setLayoutParams(lp);
        minusAmPm.setOnClickListener(this);

        editHour = findViewById(R.id.edit_hour);
        editMinute = findViewById(R.id.edit_minute);
        editAmPm = findViewById(R.id.edit_am_pm);

        timeSplitter = findViewById(R.id.reminder_time_splitter);

        reminderSet = findViewById(R.id.reminder_set);
        reminderSet.setOnClickListener(this);
        reminderSet.setText(AppUtils
                .getLocalizedString(getApplicationContext(), R.string.reminder_set));

        // Highlights the row that matches the stored mode, and shows the time picker and Set
        // button for every mode except 0; a value outside 0 to 3 matches no case and leaves the
        // backgrounds as they are.
        switch (reminderMode){
            case 0:
                reminderOff.setBackground(selectedBackground);
                reminderDaily.setBackground(unselectedBackground);
                reminderWeekly.setBackground(unselectedBackground);
                reminderMonthly.setBackground(unselectedBackground);
                timeHolder.setVisibility(View.GONE);
                reminderSet.setVisibility(View.GONE);
                break;
            case 1:
                reminderOff.setBackground(unselectedBackground);
                reminderDaily.setBackground(selectedBackground);
                reminderWeekly.setBackground(unselectedBackground);
                reminderMonthly.setBackground(unselectedBackground);
                timeHolder.setVisibility(View.VISIBLE);
                reminderSet.setVisibility(View.VISIBLE);
                break;
            case 2:
                reminderOff.setBackground(unselectedBackground);
                reminderDaily.setBackground(unselectedBackground);
                reminderWeekly.setBackground(selectedBackground);
                reminderMonthly.setBackground(unselectedBackground);
                timeHolder.setVisibility(View.VISIBLE);
                reminderSet.setVisibility(View.VISIBLE);
                break;
            case 3:
                reminderOff.setBackground(unselectedBackground);
                reminderDaily.setBackground(unselectedBackground);
                reminderWeekly.setBackground(unselectedBackground);
                reminderMonthly.setBackground(selectedBackground);
                timeHolder.setVisibility(View.VISIBLE);
                reminderSet.setVisibility(View.VISIBLE);
                break;
        }

        // When no pending alarm broadcast exists, the screen is shown as Off whatever mode is
        // stored, but reminderMode keeps the stored value, so a later Set without tapping a row
        // saves that stored mode.
        if (!isAlarmScheduled()){
            reminderOff.setBackground(selectedBackground);
            reminderDaily.setBackground(unselectedBackground);
            reminderWeekly.setBackground(unselectedBackground);
            reminderMonthly.setBackground(unselectedBackground);
            timeHolder.setVisibility(View.GONE);
            reminderSet.setVisibility(View.GONE);
        }

        // Runs last, so the typeface and colours are applied to views that are already found and
        // labelled.
        refreshTheme();
    }

    // The stored time has the form "hh:mm,AM"
    private void showTime(){
        // Takes characters 0-1, 3-4 and 6-7, so "07:30,PM" becomes "07", "30" and "PM"; a string
        // shorter than eight characters makes substring throw StringIndexOutOfBoundsException.
        String hour = reminderTime.substring(0,2);
        String minute = reminderTime.substring(3, 5);
        String amPm = reminderTime.substring(6, 8);

        editHour.setText(hour);
        editMinute.setText(minute);
        editAmPm.setText(amPm);
    }

    /**
     * Steps the hour on a 12-hour dial, so 12 wraps to 1, and pads single digits to two, so 9
     * becomes "10" and 12 becomes "01"; the field must hold digits only, or parseInt throws
     * NumberFormatException.
     */
    private void incrementHour(){
        int hour = Integer.parseInt(editHour.getText().toString());
        if (hour == 12){
            hour = 1;
        } else {
            hour++;
        }

        if (hour < 10) {
            editHour.setText("0" + String.valueOf(hour));
        } else {
            editHour.setText(String.valueOf(hour));
        }
    }

    /**
     * Mirror of incrementHour: 1 wraps to 12 and 10 becomes "09".
     */
    private void decrementHour(){
        int hour = Integer.parseInt(editHour.getText().toString());
        if (hour == 1){
            hour = 12;
        } else {
            hour--;
        }

        if (hour < 10) {
            editHour.setText("0" + String.valueOf(hour));
        } else {
            editHour.setText(String.valueOf(hour));
        }
    }

    /**
     * Going past 59 wraps to 00 and carries one hour forward, so 11:59 becomes 12:00; AM/PM is
     * changed only by its own buttons.
     */
    private void incrementMinute(){
        int minute = Integer.parseInt(editMinute.getText().toString());
        if (minute == 59){
            minute = 0;
            incrementHour();
        } else {
            minute++;
        }

        if (minute < 10) {
            editMinute.setText("0" + String.valueOf(minute));
        } else {
            editMinute.setText(String.valueOf(minute));
        }
    }

    /**
     * Going below 00 wraps to 59 and takes one hour back, so 01:00 becomes 12:59 with AM/PM
     * unchanged.
     */
    private void decrementMinute(){
        int minute = Integer.parseInt(editMinute.getText().toString());
        if (minute == 0){
            minute = 59;
            decrementHour();

        } else {
            minute--;
        }

        if (minute < 10) {
            editMinute.setText("0" + String.valueOf(minute));
        } else {
            editMinute.setText(String.valueOf(minute));
        }
    }

    // An existing pending broadcast means the alarm is currently scheduled
    private boolean isAlarmScheduled() {
        Intent alarm = new Intent(getApplicationContext(), AlarmReceiver.class);
        alarm.putExtra("START_ALARM", true);
        // FLAG_NO_CREATE makes getBroadcast return null rather than create a new PendingIntent; a
        // match needs request code 1001 and an intent equal under Intent.filterEquals, which does
        // not compare extras such as START_ALARM.
        boolean alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), 1001,
                alarm, PendingIntent.FLAG_NO_CREATE) != null);

        return alarmUp;
    }

    /**
     * Turns the receiver component on before sending "alarm.turn.on", so the broadcast goes out
     * while the receiver is enabled; DONT_KILL_APP keeps the app process alive after the state
     * change.
     */
    private void enableAlarm() {
        if (packageManager == null) {
            packageManager = getApplicationContext().getPackageManager();
        }

        if (alarmReceiverComponent == null) {
            alarmReceiverComponent = new ComponentName(
                    getApplicationContext(),
                    AlarmReceiver.class
            );
        }

        packageManager.setComponentEnabledSetting(alarmReceiverComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        sendBroadcast(new Intent("alarm.turn.on"));
    }

    /**
     * Runs in the reverse order of enableAlarm: "alarm.turn.off" is sent while the receiver is
     * still enabled, and the component is disabled only afterwards.
     */
    private void disableAlarm() {
        sendBroadcast(new Intent("alarm.turn.off"));

        if (packageManager == null) {
            packageManager = getApplicationContext().getPackageManager();
        }

        if (alarmReceiverComponent == null) {
            alarmReceiverComponent = new ComponentName(
                    getApplicationContext(),
                    AlarmReceiver.class
            );
        }

        packageManager.setComponentEnabledSetting(alarmReceiverComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onBackPressed() {
        // While the interstitial is on screen, skipLockCheck tells onReturnFromBackground to skip the lock
        // once. Finishing is left to onResult.
        if (AlvilioAdManager.getInstance().showInterstitial(getResources()
                .getInteger(R.integer.Back), this)){

            // Nothing finishes here; the activity stays open until onResult reports the Back
            // interstitial's outcome.
            skipLockCheck = true;
        } else {
            // With no interstitial shown, the screen closes at once with a fade.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.entry_back_button:
                // Routes the on-screen back arrow through the same interstitial check as the
                // system back key.
                onBackPressed();

                break;

            case R.id.plus_hour:
                incrementHour();
                break;

            case R.id.plus_minute:
                incrementMinute();

                break;

            // Plus and minus share one handler, because with two values either arrow just flips AM
            // and PM; any text other than "AM", in any case, becomes "AM".
            case R.id.plus_am_pm:

            case R.id.minus_am_pm:
                if (editAmPm.getText().toString().equalsIgnoreCase("AM")){
                    editAmPm.setText("PM");
                } else {
                    editAmPm.setText("AM");
                }

                break;

            case R.id.minus_hour:
                decrementHour();

                break;

            case R.id.minus_minute:
                decrementMinute();

                break;

            case R.id.reminder_off:
                reminderOff.setBackground(selectedBackground);
                reminderDaily.setBackground(unselectedBackground);
                reminderWeekly.setBackground(unselectedBackground);
                reminderMonthly.setBackground(unselectedBackground);
                // Off is saved and takes effect at once, without Set; only the mode is stored, so
                // the saved time stays for the next time a mode is chosen.
                settings.setReminderModeOnly(0);
                timeHolder.setVisibility(View.GONE);
                reminderSet.setVisibility(View.GONE);
                disableAlarm();

                Toast.makeText(getApplicationContext(),
                        AppUtils.getLocalizedString(getApplicationContext(),
                                R.string.reminder_not_set),
                        Toast.LENGTH_SHORT).show();

                break;

            case R.id.reminder_daily:
                reminderOff.setBackground(unselectedBackground);
                reminderDaily.setBackground(selectedBackground);
                reminderWeekly.setBackground(unselectedBackground);
                reminderMonthly.setBackground(unselectedBackground);
                timeHolder.setVisibility(View.VISIBLE);
                reminderSet.setVisibility(View.VISIBLE);
                // Daily, weekly and monthly only update the highlight and reminderMode; nothing is
                // saved or scheduled until Set.
                reminderMode = 1;

                break;

            case R.id.reminder_set:
                // Builds the string in the same "hh:mm,AM" layout that showTime parses, for
                // example "07" + ":" + "05" + "," + "PM" gives "07:05,PM".
                settings.setReminder(reminderMode,
                        editHour.getText().toString()
                        + ":"
                        + editMinute.getText().toString()
                        + ","
                        + editAmPm.getText().toString());

                // The alarm is enabled after the settings are written, so the stored mode and time
                // are already in place when "alarm.turn.on" is sent.
                enableAlarm();

                Toast.makeText(getApplicationContext(),
                        AppUtils.getLocalizedString(getApplicationContext(),
                                R.string.reminder_is_set),
                        Toast.LENGTH_SHORT).show();

                break;

            case R.id.reminder_weekly:
                reminderOff.setBackground(unselectedBackground);
                reminderDaily.setBackground(unselectedBackground);
                reminderWeekly.setBackground(selectedBackground);
                reminderMonthly.setBackground(unselectedBackground);
                timeHolder.setVisibility(View.VISIBLE);
                reminderSet.setVisibility(View.VISIBLE);
                reminderMode = 2;

                break;

            case R.id.reminder_monthly:
                reminderOff.setBackground(unselectedBackground);
                reminderDaily.setBackground(unselectedBackground);
                reminderWeekly.setBackground(unselectedBackground);
                reminderMonthly.setBackground(selectedBackground);
                timeHolder.setVisibility(View.VISIBLE);
                reminderSet.setVisibility(View.VISIBLE);
                reminderMode = 3;

                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        ((MyForegroundListenerApplication) getApplication()).setListener(this);

        // Applies any theme changes made on other screens while this one was paused.
        refreshTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }

    }

    @Override
    public void onReturnFromBackground() {
        // Consumes the flag set by onBackPressed, so only the one return from the interstitial
        // skips the lock.
        if (skipLockCheck){
            skipLockCheck = false;

        } else {
            // Type 0, which is also the default when the key is missing, shows no lock. Values 1
            // to 3 select PIN, pattern or safe lock.
            if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                    .getInt("KEY_PASSWORD_TYPE", 0) == 1){
                showPinLock();

            } else if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                    .getInt("KEY_PASSWORD_TYPE", 0) == 2){
                showPatternLock();

            } else if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                    .getInt("KEY_PASSWORD_TYPE", 0) == 3){
                showSafeLock();

            }

        }

    }

    /**
     * The dialog is created once and then reused; the isShowing check keeps a second return from
     * opening it twice, and the theme is applied after show.
     */
    private void showPinLock(){
        if (pinLockDialog == null) {
            pinLockDialog = new PinLockDialog(this, display, this);
        }

        if (!pinLockDialog.isShowing()) {
            pinLockDialog.show();
            pinLockDialog.applyTheme();
        }

    }

    /**
     * Same lazy creation and single showing as the PIN dialog, for the pattern lock.
     */
    private void showPatternLock(){
        if (patternLockDialog == null) {
            patternLockDialog = new PatternLockDialog(this, display, this);
        }

        if (!patternLockDialog.isShowing()) {
            patternLockDialog.show();
            patternLockDialog.applyTheme();
        }

    }

    /**
     * Same lazy creation and single showing, but the safe lock is updated with refresh after show
     * instead of applyTheme.
     */
    private void showSafeLock(){
        if (safeLockDialog == null) {
            safeLockDialog = new SafeLockDialog(this, display, this);
        }

        if (!safeLockDialog.isShowing()) {
            safeLockDialog.show();
            safeLockDialog.refresh();
        }

    }

    @Override
    public void onDestroy(){
        // The ad view is released before the dialogs are closed and before super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }

        // Each dialog is closed inside its own try block, so an exception while dismissing one is
        // printed and does not stop the others from being closed and their references cleared.
        try {
            if (pinLockDialog != null){
                if (pinLockDialog.isShowing()) {
                    pinLockDialog.dismiss();
                }

                pinLockDialog = null;
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (patternLockDialog != null) {
                if (patternLockDialog.isShowing()) {
                    patternLockDialog.dismiss();
                }

                patternLockDialog = null;
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (safeLockDialog != null) {
                if (safeLockDialog.isShowing()) {
                    safeLockDialog.dismiss();
                }

                safeLockDialog = null;
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onUnlockResult(boolean result, boolean recoverPressed) {
        // Only the first showing dialog, checked in the order PIN, pattern, safe lock, is
        // dismissed. A false result leaves it on screen.
        if (result){
            if (pinLockDialog != null && pinLockDialog.isShowing()) {
                pinLockDialog.dismiss();

            } else if (patternLockDialog != null && patternLockDialog.isShowing()) {
                patternLockDialog.dismiss();

            } else if (safeLockDialog != null && safeLockDialog.isShowing()) {
                safeLockDialog.dismiss();

            }

        }

    }

    @Override
    public void onBannerLoaded(boolean loaded) {
        // On success the ad replaces anything already in the holder, so repeated load callbacks
        // leave only one banner; a failed load leaves the holder as it was.
        if (loaded) {
            if (adView != null && bannerHolder != null) {
                bannerHolder.removeAllViews();
                bannerHolder.addView(adView);

                bannerHolder.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public void onResult(int result) {
        // Only the result for the Back request closes the screen; the fade matches the one used
        // when no interstitial is shown.
        if (result == getResources().getInteger(R.integer.Back)){
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

}
