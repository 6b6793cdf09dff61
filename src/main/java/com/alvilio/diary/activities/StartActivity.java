/*
 * Runs the diary's main calendar screen. onCreate measures the display, loads settings, starts a
 * background load of entries and builds the calendar, buttons and banner ad. doResume reapplies
 * font, color and paper settings on every resume, and the CalendarView receives
 * EntryRepository.entries when it is created, when the load ends and on each resume. When the app
 * comes back from the background, a lock dialog chosen by a stored preference appears;
 * onUnlockResult closes it, switches to the PIN dialog when the code is forgotten, or finishes the
 * activity. A back press first offers an interstitial ad, and backHandled ties that path to the
 * background listener so returning from the ad does not raise a lock.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.calendar.CalendarView;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.tupe.my.baby.diary.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is the callback for all three lock dialogs, the application's foreground listener
 * and both ad manager interfaces, so dialog results and ad events all come back to this object.
 */
public class StartActivity extends Activity implements View.OnClickListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener {

    /**
     * Stays empty until onBannerLoaded puts the ad view into it.
     */
    RelativeLayout bannerHolder;
    /**
     * Ad view returned by AlvilioAdManager.createBannerAd; it is forwarded the pause, resume and destroy
     * lifecycle calls and may be null.
     */
    AdView adView;
    /**
     * Set to false in onCreate and in the task's onPreExecute, and set to true in onLoaded once
     * the background load has finished.
     */
    private boolean dataLoaded;
    /**
     * typeface, themeColor and paperStyle are read from AppSettings in onCreate and read again in
     * every doResume.
     */
    private Typeface typeface;
    private int themeColor;
    private int paperStyle;
    AppSettings appPrefs;
    RelativeLayout calendarPaperOverlay;
    CalendarView calendarView;
    RelativeLayout backgroundLayout;
    ImageView logoView, plusButton, settingsButton, searchButton;
    LayoutSizes screenSizes;
    Display display;
    /**
     * The three lock dialogs are created lazily by the show methods and reused after that;
     * onDestroy dismisses any that are showing and clears each field.
     */
    PinLockDialog pinDialog;
    PatternLockDialog patternDialog;
    SafeLockDialog safeDialog;

    /**
     * True only between a back press that showed an interstitial and the next
     * onReturnFromBackground, which resets it.
     */
    private boolean backHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The display has to be measured before initScreen reads the content width, the screen
        // height and the icon layout params from this shared instance.
        screenSizes = LayoutSizes.getInstance();
        display = getWindowManager().getDefaultDisplay();
        screenSizes.computeLayout(display);

        appPrefs = AppSettings.getInstance();
        // Settings are loaded before the getters so that the font, color and paper style come from
        // the stored values.
        appPrefs.load(getApplicationContext());
        this.typeface = appPrefs.getFont();
        this.themeColor = appPrefs.getFontColor();
        this.paperStyle = appPrefs.getPaperStyle();

        // The layout has to be set before any findViewById call, including the one for the banner
        // holder just below.
        setContentView(R.layout.activity_start);

        bannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);

        dataLoaded = false;
        // Entries load off the main thread; the calendar starts with whatever
        // EntryRepository.entries holds now and gets the list again when the load ends and in
        // onResume.
        new PreloadTask().execute();

        // This activity is passed as the banner listener, so onBannerLoaded runs once the ad
        // arrives and places the view.
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);


        // initScreen runs after the load task has started, so the calendar is first built with
        // whatever the repository already holds.
        initScreen();

        Log.v("LOCALE_TEST", "start default "+ Locale.getDefault().toString());
        Log.v("LOCALE_TEST", "start global "+appPrefs.getLocale());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restyles the views and rebuilds the grid, then registers this activity so the
        // application calls onReturnFromBackground on it.
        doResume();
        ((MyForegroundListenerApplication)getApplication()).setListener(this);

        if (calendarView != null) {
            // Passes the current repository list so the mood icons match the stored entries.
            calendarView.setEntries(EntryRepository.entries);
        }
        if (adView != null) adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banner is paused here and resumed in onResume, following the activity's lifecycle.
        if (adView != null) adView.pause();
    }

    /**
     * Reads the settings again so that changes made while another screen was in front appear here.
     * Each view is null-checked before it is styled.
     */
    private void doResume() {

        this.typeface = appPrefs.getFont();
        this.themeColor = appPrefs.getFontColor();
        this.paperStyle = appPrefs.getPaperStyle();

        if (calendarView != null)
             {
            calendarView.applyStyle(typeface, themeColor);
        }
        if (backgroundLayout != null) {
            // The drawable name comes from the saved font color value; a value of 3 gives "bg3".
            // getIdentifier returns 0 when no drawable of that name exists.
            int id = getResources().getIdentifier("bg" + appPrefs.getSavedFontColor(), "drawable", getPackageName());
            backgroundLayout.setBackgroundResource(id);
        }
        if (plusButton != null) {


            // setColorFilter with a plain color tints in SRC_ATOP mode and replaces the filter
            // that initScreen set.
            plusButton.setColorFilter(themeColor);
        }
        if (calendarPaperOverlay != null) {
            // A paper style of 2 selects the drawable "paper_2".
            int id = getResources().getIdentifier("paper_" + paperStyle, "drawable", getPackageName());
            calendarPaperOverlay.setBackgroundResource(id);
        }
        // updateCalendar builds a new adapter, which takes the typeface and color that applyStyle
        // stored just above.
        if (calendarView != null) calendarView.updateCalendar();

    }

    private void initScreen() {

        // Reset on each build, so the first return from the background after creation shows the
        // lock.
        backHandled = false;

        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);

        // The calendar is 90% of the content width, rounded down; a content width of 1000 px gives
        // 900 px.
        RelativeLayout.LayoutParams calendarLayoutParams = new RelativeLayout.LayoutParams(
                (int) Math.floor(screenSizes.getContentWidth() * 0.9f),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        calendarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        calendarLayoutParams.addRule(RelativeLayout.ABOVE, R.id.calendar_plus_add);
        // The top margin is screen height / 1.28 × 0.11, rounded down; a height of 1280 px gives
        // 1000 × 0.11 = 110 px.
        calendarLayoutParams.setMargins(0, (int) Math.floor((screenSizes.getScreenHeight() / 1.28f) * 0.11f), 0, 0);

        // Each cell is one seventh of the calendar width, rounded down; 900 / 7 gives 128 px, so
        // seven columns fit in one row.
        calendarView = new CalendarView(this, (int) Math.floor(calendarLayoutParams.width / 7f), EntryRepository.entries);


        calendarView.setLayoutParams(calendarLayoutParams);

        calendarPaperOverlay = (RelativeLayout) findViewById(R.id.calendar_paper_overlay);
        // The calendar is added inside the paper overlay, so the paper drawable that doResume sets
        // lies behind the grid.
        calendarPaperOverlay.addView(calendarView);

        plusButton = (ImageView) findViewById(R.id.calendar_plus_add);
        plusButton.setLayoutParams(screenSizes.getBottomCenterParams());
        plusButton.setOnClickListener(this);
        // Initial tint only; the doResume call at the end of this method replaces it with
        // setColorFilter(themeColor).
        plusButton.setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP));

        searchButton = (ImageView) findViewById(R.id.calendar_search);
        searchButton.setLayoutParams(screenSizes.getRightIconParams());
        searchButton.setOnClickListener(this);

        settingsButton = (ImageView) findViewById(R.id.calendar_settings);
        settingsButton.setLayoutParams(screenSizes.getLeftIconParams());
        settingsButton.setOnClickListener(this);


        logoView = (ImageView) findViewById(R.id.calendar_logo);
        logoView.setLayoutParams(screenSizes.getTopCenterParams());
        // INVISIBLE rather than GONE, so the logo still takes up its space in the layout.
        logoView.setVisibility(View.INVISIBLE);




        // Applies the theme to the views found above; onResume calls doResume again right after
        // onCreate.
        this.doResume();
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();

        // A dialog that is still showing is dismissed before the activity goes away; in both
        // branches the field ends up null.
        if(pinDialog!=null){
            if(pinDialog.isShowing()){
                pinDialog.dismiss();
                pinDialog = null;
            }else{
                pinDialog = null;
            }
        }
        if(patternDialog!=null){
            if(patternDialog.isShowing()){
                patternDialog.dismiss();
                patternDialog = null;
            }else{
                patternDialog = null;
            }
        }
        if(safeDialog!=null){
            if(safeDialog.isShowing()){
                safeDialog.dismiss();
                safeDialog = null;
            }else{
                safeDialog = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.calendar_plus_add:
                // Opens a new entry at the current moment, passing the time as milliseconds in
                // DATE_SELECTED and -1 as ENTRY_IN_LIST.
                Date today = Calendar.getInstance().getTime();
                Intent i = new Intent(StartActivity.this, EntryActivity.class);
                i.putExtra("DATE_SELECTED", today.getTime());
                i.putExtra("ENTRY_IN_LIST", -1);
                StartActivity.this.startActivity(i);
                // Every navigation from this screen uses the same fade-in and fade-out transition.
                StartActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.calendar_settings:
                StartActivity.this.startActivity(new Intent(StartActivity.this, SettingsActivity.class));
                StartActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.calendar_search:
                StartActivity.this.startActivity(new Intent(StartActivity.this, SearchActivity.class));
                StartActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.btn_choise_pattern:
            case R.id.btn_choise_pin:
            case R.id.btn_choise_safe:
                break;

        }
    }

    /**
     * Builds the dialog on first use only. applyTheme() or refresh() is called after show() each time the dialog
     * opens, and never while it is already showing.
     */
    private void showPinDialog() {
        if (pinDialog == null) {
            pinDialog = new PinLockDialog(this, display, this);
        }
        if (!pinDialog.isShowing()) {
            pinDialog.show();
            pinDialog.applyTheme();
        }
    }

    /**
     * Uses the same lazy create-then-show steps as showPinDialog.
     */
    private void showPatternDialog() {
        if (patternDialog == null) {
            patternDialog = new PatternLockDialog(this, display, this);
        }
        if (!patternDialog.isShowing()) {
            patternDialog.show();
            patternDialog.applyTheme();
        }
    }

    private void showSafeDialog() {
        if (safeDialog == null) {
            safeDialog = new SafeLockDialog(this, display, this);
        }
        if (!safeDialog.isShowing()) {
            safeDialog.show();
            // The safe dialog is refreshed after show(), where the other two dialogs get
            // applyTheme().
            safeDialog.refresh();
        }
    }

    @Override
    public void onUnlockResult(boolean isSuccess, boolean forgotten) {
        // On success, only the first showing dialog is closed, checked in the order PIN, pattern,
        // safe.
        if (isSuccess) {
            if (pinDialog != null && pinDialog.isShowing()) {
                pinDialog.dismiss();
            } else if (patternDialog != null && patternDialog.isShowing()) {
                patternDialog.dismiss();
            } else if (safeDialog != null && safeDialog.isShowing()) {
                safeDialog.dismiss();

            }

        } else {
            // When the code is forgotten, a showing pattern or safe dialog is closed and the PIN
            // dialog takes its place. If the PIN dialog itself is showing, nothing is closed, and
            // showPinDialog leaves it as it is.
            if (forgotten) {
                if (patternDialog != null && patternDialog.isShowing()) {
                    patternDialog.dismiss();
                } else if (safeDialog != null && safeDialog.isShowing()) {
                    safeDialog.dismiss();
                }
                showPinDialog();
            } else {
                // Any other failure closes the activity, so the calendar stays hidden behind the
                // lock.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // showInterstitial returns true if an ad is shown. In that case onResult finishes the
        // activity later, and backHandled stops the lock prompt when the app resumes after the ad.
        boolean handled = AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this);
        if (handled) {
            backHandled = true;

        } else {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
    }

    @Override
    public void onReturnFromBackground() {

        // A return caused by the interstitial consumes the flag and shows no lock.
        if (backHandled) {
            backHandled = false;

        } else {
            // stored lock type: 1, 2 or 3 selects the lock dialog to show
            int type = getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0);
            // Type 1 opens the PinLockDialog, type 2 the PatternLockDialog and type 3 the
            // SafeLockDialog. Type 0 or any other value shows no lock.
            if (type == 1) {
                showPinDialog();
            } else if (type == 2) {
                showPatternDialog();
            } else if (type == 3) {
                showSafeDialog();
            }
        }

    }

    @Override
    public void onResult(int tag) {

        // Only the back-press tag finishes the activity; any other tag is ignored here.
        if (tag == getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onBannerLoaded(boolean isLoaded) {
        if (isLoaded && adView != null && bannerHolder != null) {

            // Any earlier view is cleared first, so the ad view is added only once even if the
            // banner loads again.
            bannerHolder.removeAllViews();
            bannerHolder.addView(adView);
            bannerHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads stored entries in the background; when finished, sets dataLoaded and hands the entries
     * to the calendar.
     */
    private class PreloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dataLoaded = false;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, which lets onLoaded touch the calendar view.
            onLoaded(result);
        }

        protected void onLoaded(Void result) {
            dataLoaded = true;
            // The calendar may still hold the list from before the load.
            if (calendarView != null) calendarView.setEntries(EntryRepository.entries);
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread; loadData returns null, which is the only value a Void task
            // can return.
            return loadData(params);
        }

        protected Void loadData(Void... params) {

            // The activity is passed as the context; onLoaded then reads the results back through
            // EntryRepository.entries.
            EntryStorage.loadEntries(StartActivity.this);
            return null;
        }
    }

}
