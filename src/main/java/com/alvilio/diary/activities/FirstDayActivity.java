/*
 * Screen where the user picks whether weeks start on Monday or Sunday, styled with paper,
 * background, font and color values read from the AppSettings singleton. A tap saves the choice
 * through setFirstDayOfWeek and moves the highlight by swapping the two rows' drawables. The
 * activity registers with the application on every resume, and each return from background shows
 * the configured lock dialog unless a back-press interstitial caused it. A banner is created in
 * onCreate and attached when it loads; back either finishes at once or waits for onResult after an
 * interstitial.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.tupe.my.baby.diary.R;

import java.util.Calendar;

public class FirstDayActivity extends Activity implements View.OnClickListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener {

    PinLockDialog pinLockDialog;
    PatternLockDialog patternLockDialog;
    SafeLockDialog safeLockDialog;

    AppSettings settingsManager;
    LayoutSizes layoutHelper;
    Typeface typeface;

    Display display;

    ImageView backButton;

    /**
     * Set when back shows an interstitial, so the next return-from-background callback skips the
     * lock once and clears the flag.
     */
    boolean ignoreBack;

    LinearLayout entryContentHolder;
    RelativeLayout backgroundLayout;
    RelativeLayout paperOverlay;
    RelativeLayout calendarHeader;
    TextView titleText;

    TextView mondayText;
    TextView sundayText;

    RelativeLayout bannerHolder;

    AdView adView;

    /**
     * Selects the paper_N drawable behind the entry area.
     */
    private int paperIndex;
    /**
     * Selects the bgN background and the btn_settings_list_ row drawables.
     */
    private int backgroundIndex;
    /**
     * A Calendar day constant; only Calendar.MONDAY is treated specially when the rows are first
     * highlighted.
     */
    private int firstDayOfWeek;
    /**
     * A color int applied to the two day rows.
     */
    private int textColorValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflating the layout fails, including on OutOfMemoryError, the activity finishes and
        // onCreate returns before the lookups below.
        try {
            setContentView(R.layout.activity_first_day);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();

            System.gc();
            finish();
            return;
        }

        // Looked up before createBannerAd so onBannerLoaded has a holder to attach the banner to.
        bannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);

        layoutHelper = LayoutSizes.getInstance();

        display = getWindowManager().getDefaultDisplay();
        // Must run before initViews, which reads the list, row and left-middle params computed
        // here.
        layoutHelper.computeLayout(display);

        settingsManager = AppSettings.getInstance();
        settingsManager.load(this);

        typeface = settingsManager.getFont();

        firstDayOfWeek = settingsManager.getFirstDayOfWeek();

        paperIndex = settingsManager.getPaperStyle();
        textColorValue = settingsManager.getFontColor();
        // backgroundIndex takes the value of getSavedFontColor and picks the bgN and row
        // drawables.
        backgroundIndex = settingsManager.getSavedFontColor();

        initViews();

        // Created last; every adView use elsewhere is null-checked, as this may return null.
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);
    }

    /**
     * Rereads the singleton's in-memory values without reloading from storage, for example
     * paperIndex 3 gives paper_3 and backgroundIndex 2 gives bg2; getIdentifier returns 0 for a
     * missing name and setBackgroundResource(0) then removes the background.
     */
    private void refreshStyle() {
        typeface = settingsManager.getFont();

        firstDayOfWeek = settingsManager.getFirstDayOfWeek();

        paperIndex = settingsManager.getPaperStyle();
        textColorValue = settingsManager.getFontColor();
        backgroundIndex = settingsManager.getSavedFontColor();

        if (titleText != null) {
            titleText.setTypeface(typeface);
            // The title is always white, independent of textColorValue.
            titleText.setTextColor(Color.WHITE);

            titleText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.first_day_of_week_title));
        }

        if (backgroundLayout != null) {
            backgroundLayout.setBackgroundResource(getResources().getIdentifier("bg" + backgroundIndex, "drawable", getPackageName()));
        }

        if (paperOverlay != null) {
            paperOverlay.setBackgroundResource(getResources().getIdentifier("paper_" + paperIndex, "drawable", getPackageName()));
        }

        if (mondayText != null) {
            mondayText.setTypeface(typeface);
            mondayText.setTextColor(textColorValue);
        }

        if (sundayText != null) {
            sundayText.setTypeface(typeface);
            sundayText.setTextColor(textColorValue);
        }
    }

    private void initViews() {
        ignoreBack = false;

        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
        paperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);
        entryContentHolder = (LinearLayout) findViewById(R.id.entry_content_holder);
        entryContentHolder.setLayoutParams(layoutHelper.getListParams());

        calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);
        // The header spans the full width and takes the computed row height.
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutHelper.getRowHeight());
        calendarHeader.setLayoutParams(headerParams);

        backButton = (ImageView) findViewById(R.id.entry_back_button);
        backButton.setLayoutParams(layoutHelper.getLeftMiddleParams());
        backButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.first_day_title);

        mondayText = (TextView) findViewById(R.id.first_day_monday);
        // Index 1 fills the Monday row and index 0 the Sunday row, so the array is read as
        // starting on Sunday.
        mondayText.setText(AppUtils.getLocalizedStringArray(getApplicationContext(), R.array.days_in_week_full_su)[1]);
        mondayText.setOnClickListener(this);

        sundayText = (TextView) findViewById(R.id.first_day_sunday);
        sundayText.setText(AppUtils.getLocalizedStringArray(getApplicationContext(), R.array.days_in_week_full_su)[0]);
        sundayText.setOnClickListener(this);

        // Any stored value other than Calendar.MONDAY, such as Calendar.SUNDAY, highlights the
        // Sunday row; the _sel_ drawable marks the chosen row.
        if (firstDayOfWeek == Calendar.MONDAY) {
            mondayText.setBackgroundResource(getResources().getIdentifier("btn_settings_list_sel_" + backgroundIndex, "drawable", getPackageName()));
            sundayText.setBackgroundResource(getResources().getIdentifier("btn_settings_list_" + backgroundIndex, "drawable", getPackageName()));
        } else {
            mondayText.setBackgroundResource(getResources().getIdentifier("btn_settings_list_" + backgroundIndex, "drawable", getPackageName()));
            sundayText.setBackgroundResource(getResources().getIdentifier("btn_settings_list_sel_" + backgroundIndex, "drawable", getPackageName()));
        }

        refreshStyle();
    }

    @Override
    public void onReturnFromBackground() {
        // A return caused by the back-press interstitial consumes the flag and shows no lock.
        if (ignoreBack) {
            ignoreBack = false;
        } else {
            // The lock type codes match FirstActivity: 1 is PIN, 2 is pattern, 3 is the safe lock.
            // Any other value shows no lock.
            if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                showPinLockDialog();
            } else if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                showPatternLockDialog();
            } else if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                showSafeLockDialog();
            }
        }
    }

    private void showPinLockDialog() {
        if (pinLockDialog == null) {
            pinLockDialog = new PinLockDialog(this, display, this);
        }
        if (!pinLockDialog.isShowing()) {
            pinLockDialog.show();
            pinLockDialog.applyTheme();
        }
    }

    private void showPatternLockDialog() {
        if (patternLockDialog == null) {
            patternLockDialog = new PatternLockDialog(this, display, this);
        }
        if (!patternLockDialog.isShowing()) {
            patternLockDialog.show();
            patternLockDialog.applyTheme();
        }
    }

    /**
     * Reuses one safe lock dialog and shows it only when not already showing, refreshing it after
     * show.
     */
    private void showSafeLockDialog() {
        if (safeLockDialog == null) {
            safeLockDialog = new SafeLockDialog(this, display, this);
        }
        if (!safeLockDialog.isShowing()) {
            safeLockDialog.show();
            safeLockDialog.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        ((MyForegroundListenerApplication) getApplication()).setListener(this);

        // Picks up style changes made on other screens while this one was stopped.
        refreshStyle();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // With no interstitial the screen fades out now; with one, finishing waits for onResult
        // with the Back id, and ignoreBack stops the lock from appearing on return.
        if (!AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
            System.gc();
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            System.gc();
            ignoreBack = true;
        }
    }

    @Override
    public void onResult(int resultId) {
        // The back interstitial has closed, so the screen finishes with the same fade as a direct
        // back.
        if (resultId == getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onBannerLoaded(boolean isSuccess) {
        // A failed load leaves the holder as it is and the banner unattached.
        if (isSuccess) {
            if (adView != null && bannerHolder != null) {
                bannerHolder.removeAllViews();
                bannerHolder.addView(adView);
                bannerHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        // Each dialog is dismissed in its own try so a failure on one does not skip the others or
        // super.onDestroy.
        try {
            if (pinLockDialog != null) {
                if (pinLockDialog.isShowing()) {
                    pinLockDialog.dismiss();
                }
                pinLockDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (patternLockDialog != null) {
                if (patternLockDialog.isShowing()) {
                    patternLockDialog.dismiss();
                }
                patternLockDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (safeLockDialog != null) {
                if (safeLockDialog.isShowing()) {
                    safeLockDialog.dismiss();
                }
                safeLockDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onUnlockResult(boolean isOkay, boolean forgotten) {
        // Only a successful unlock dismisses the showing dialog; a failed one leaves it open, and
        // references are kept for reuse by the show methods.
        if (isOkay) {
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.entry_back_button:
                onBackPressed();
                break;
            case R.id.first_day_monday:
                // The choice is saved at once and the highlight swapped using the backgroundIndex
                // read at the last refresh; the firstDayOfWeek field catches up on the next
                // refreshStyle.
                settingsManager.setFirstDayOfWeek(Calendar.MONDAY);

                mondayText.setBackgroundResource(getResources().getIdentifier("btn_settings_list_sel_" + backgroundIndex, "drawable", getPackageName()));
                sundayText.setBackgroundResource(getResources().getIdentifier("btn_settings_list_" + backgroundIndex, "drawable", getPackageName()));
                break;
            case R.id.first_day_sunday:
                settingsManager.setFirstDayOfWeek(Calendar.SUNDAY);

                mondayText.setBackgroundResource(getResources().getIdentifier("btn_settings_list_" + backgroundIndex, "drawable", getPackageName()));
                sundayText.setBackgroundResource(getResources().getIdentifier("btn_settings_list_sel_" + backgroundIndex, "drawable", getPackageName()));
                break;

        }
    }
}
