/*
 * Lets the user create an unlock pattern in two steps, drawing it and then redrawing it to
 * confirm. On a match it stores the pattern under KEY_PASSWORD_PATTERN and sets KEY_PASSWORD_TYPE
 * to 2 in the package's private SharedPreferences. patternState selects the step: the OK and Reset
 * clicks change it, and updatePatternViews reconfigures the pattern view and the buttons to match.
 * The pattern view's callbacks onPatternEntered, onMatch and onMismatch drive the progress, and
 * savedPattern carries the first drawing into the confirm step. The activity also registers with
 * the application as a background listener, so on return it shows the PIN, pattern or safe lock
 * dialog that the stored type asks for, unless the return follows an interstitial opened by the
 * back action.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.alvilio.diary.pattern.MyPatternLayout;
import com.alvilio.diary.pattern.PatternListener;
import com.tupe.my.baby.diary.R;

/**
 * Serves as the callback for clicks, for all three lock dialogs, for the application's
 * return-from-background event, for the ad manager and for the pattern view.
 */
public class PatternSetActivity extends Activity implements View.OnClickListener, PatternLockDialog
        .PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication
        .BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener, PatternListener {

    AppSettings themeManager;
    LayoutSizes screenLayout;
    /**
     * The default display, assigned in onCreate; the lock dialogs are built with it.
     */
    Display display;
    PinLockDialog pinDialog;
    PatternLockDialog patternDialog;
    SafeLockDialog safeDialog;
    boolean patternCreate;

    RelativeLayout backgroundLayout, paperOverlay, bannerHolder;
    TextView titleView, notifyText, cancelPatternText, okPatternText, resetPatternText;
    ImageView backButton;
    RelativeLayout calendarHeader;
    RelativeLayout contentHolder;
    MyPatternLayout patternLayout;
    /**
     * Holds either newPatternState or confirmPatternState; onResume sets it back to
     * newPatternState each time.
     */
    int patternState;
    /**
     * Played on notifyText when a redraw does not match the saved pattern.
     */
    Animation wiggleAnimation;

    Typeface typeface;
    private int textColor;
    private int paperIndex;

    /**
     * These stay final with constant initializers so they can serve as case labels in
     * updatePatternViews; dropping final stops that switch from compiling.
     */
    private final int newPatternState = 1;
    private final int confirmPatternState = 2;
    /**
     * Stays "" until the first drawing. It is then checked against in the confirm step and written
     * to preferences on a match.
     */
    private String savedPattern = "";

    AdView adView;

    /**
     * Set when the back action shows an interstitial; the next onReturnFromBackground consumes it
     * and skips the lock dialog once.
     */
    private boolean backHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern);

        bannerHolder = findViewById(R.id.BannerHolder);

        screenLayout = LayoutSizes.getInstance();
        display = getWindowManager().getDefaultDisplay();
        screenLayout.computeLayout(display);

        themeManager = AppSettings.getInstance();
        // Loads the settings with this context before the font, paper and colour are read from
        // them.
        themeManager.load(this);
        typeface = themeManager.getFont();
        paperIndex = themeManager.getPaperStyle();
        textColor = themeManager.getFontColor();
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);
        initViews();
    }

    /**
     * applies the selected theme to the layout
     */
    private void applyTheme() {
        typeface = themeManager.getFont();
        paperIndex = themeManager.getPaperStyle();
        textColor = themeManager.getFontColor();

        if (backgroundLayout != null)
            backgroundLayout.setBackgroundResource(getResources().getIdentifier("bg" + themeManager.getSavedFontColor(), "drawable", getPackageName()));

        if (paperOverlay != null)
            paperOverlay.setBackgroundResource(getResources().getIdentifier("paper_" + paperIndex, "drawable", getPackageName()));

        if (titleView != null) {
            titleView.setTypeface(typeface);
            titleView.setTextColor(Color.WHITE);
            titleView.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.draw_pattern));
        }

        if (notifyText != null) {
            notifyText.setTypeface(typeface);
            notifyText.setTextColor(textColor);
        }

        if (okPatternText != null) {
            okPatternText.setTypeface(typeface);
            okPatternText.setTextColor(textColor);
            okPatternText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.ok));
        }

        if (resetPatternText != null) {
            resetPatternText.setTypeface(typeface);
            resetPatternText.setTextColor(textColor);
            resetPatternText.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.reset));
        }

        if (patternLayout != null) {
            patternLayout.setColor(textColor);
            patternLayout.setAlpha(120);
            patternLayout.setColorTheme(textColor);
        }
    }

    /**
     * initializes layout views
     */
    private void initViews() {
        backHandled = false;
        backgroundLayout = findViewById(R.id.background_layout);
        paperOverlay = findViewById(R.id.entry_paper_overlay);
        calendarHeader = findViewById(R.id.calendar_header);

        contentHolder = findViewById(R.id.entry_content_holder);
        contentHolder.setLayoutParams(screenLayout.getListParams());

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getRowHeight());
        calendarHeader.setLayoutParams(headerParams);

        backButton = findViewById(R.id.entry_back_button);
        backButton.setLayoutParams(screenLayout.getLeftMiddleParams());

        titleView = findViewById(R.id.set_pattern_title);
        notifyText = findViewById(R.id.txtNotify);

        cancelPatternText = findViewById(R.id.cancel_pattern_text);
        // The cancel option is never shown here, and OK and Reset stay invisible until a pattern
        // has been drawn.
        cancelPatternText.setVisibility(View.GONE);
        okPatternText = findViewById(R.id.ok_pattern_text);
        resetPatternText = findViewById(R.id.reset_pattern_text);
        okPatternText.setVisibility(View.INVISIBLE);
        resetPatternText.setVisibility(View.INVISIBLE);
        okPatternText.setOnClickListener(this);
        resetPatternText.setOnClickListener(this);

        patternLayout = findViewById(R.id.my_pattern_lock);
        // Makes this activity the receiver of onPatternEntered, onMatch and onMismatch.
        patternLayout.setListener(this);

        patternState = newPatternState;

        wiggleAnimation = AnimationUtils.loadAnimation(this, R.anim.wiggle_anim);

        backButton.setOnClickListener(this);
        applyTheme();

        // Puts the pattern view into the first-step set mode; onResume repeats this each time the
        // activity comes back.
        updatePatternViews();
    }

    private void updatePatternViews() {
        // The new state clears the view, hides and disables both buttons and enters set mode. The
        // confirm state clears the view, enters check mode against savedPattern and shows both
        // buttons, and it leaves OK's enabled flag as onPatternEntered set it.
        switch (patternState) {
            case newPatternState:
                patternLayout.setEnabled(true);
                patternLayout.reset();
                titleView.setText(getString(R.string.draw_new_pattern));
                resetPatternText.setEnabled(false);
                okPatternText.setEnabled(false);
                resetPatternText.setVisibility(View.INVISIBLE);
                okPatternText.setVisibility(View.INVISIBLE);
                patternLayout.enterSetMode();

                break;

            case confirmPatternState:
                patternLayout.setEnabled(true);
                patternLayout.reset();
                patternLayout.enterCheckMode();
                patternLayout.setPattern(savedPattern);
                titleView.setText(getString(R.string.redraw_pattern));
                resetPatternText.setVisibility(View.VISIBLE);
                okPatternText.setVisibility(View.VISIBLE);
                resetPatternText.setEnabled(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.entry_back_button:
                this.onBackPressed();
                break;

            case R.id.ok_pattern_text:
                // OK moves to the confirm step; pressing it again during that step reruns the
                // confirm setup and clears the redraw.
                patternState = confirmPatternState;
                updatePatternViews();
                break;

            case R.id.reset_pattern_text:
                // Reset returns to the first step; savedPattern keeps the old drawing until
                // onPatternEntered overwrites it.
                patternState = newPatternState;
                updatePatternViews();
                break;

            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();

        // Every resume restarts at the first step, so a confirm step left half-done before going
        // to the background starts over. The listener is registered again on each resume, so this
        // activity receives the return-from-background callback.
        patternState = newPatternState;
        ((MyForegroundListenerApplication) getApplication()).setListener(this);
        // applyTheme sets the generic title, so updatePatternViews runs after it to show the
        // state's title.
        applyTheme();
        updatePatternViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();
    }

    @Override
    public void onReturnFromBackground() {

        // Consumes the flag set by onBackPressed, so only the single return that follows the
        // interstitial skips the lock.
        if (backHandled) {
            backHandled = false;
        } else {

            // The type is 1 for PIN, 2 for pattern, 3 for safe. 0 or any other value shows no
            // lock.
            if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                showPinDialog();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                showPatternDialog();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                showSafeDialog();
            }

        }
    }

    private void showPinDialog() {

        // Each dialog is created on first use and then reused, and the isShowing check keeps an
        // open dialog from being shown twice.
        if (pinDialog == null)
            pinDialog = new PinLockDialog(this, display, this);

        if (!pinDialog.isShowing()) {
            pinDialog.show();
            pinDialog.applyTheme();
        }

    }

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
            safeDialog.refresh();
        }
    }

    @Override
    public void onDestroy() {

        if (adView != null)
            adView.destroy();

        // Each dialog is closed in its own try block, so an exception from one still lets the
        // others and super.onDestroy run.
        try {
            if (pinDialog != null) {
                if (pinDialog.isShowing())
                    pinDialog.dismiss();

                pinDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (patternDialog != null) {
                if (patternDialog.isShowing())
                    patternDialog.dismiss();

                patternDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (safeDialog != null) {
                if (safeDialog.isShowing())
                    safeDialog.dismiss();

                safeDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onUnlockResult(boolean resultOk, boolean recoverPressed) {
        if (resultOk) {
            if (pinDialog != null && pinDialog.isShowing()) {
                pinDialog.dismiss();
            } else if (patternDialog != null && patternDialog.isShowing()) {
                patternDialog.dismiss();
            } else if (safeDialog != null && safeDialog.isShowing()) {
                safeDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {

        if (AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
            backHandled = true;
        } else {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
    }

    @Override
    public void onMatch() {
        // Writes the pattern and type 2 to the same preferences that onReturnFromBackground reads,
        // so later returns show the pattern dialog. Input is then disabled before the back action
        // runs, which either shows an interstitial or finishes the activity.
        Toast.makeText(this, AppUtils.getLocalizedString(this, R.string.pattern_saved), Toast.LENGTH_SHORT).show();
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString("KEY_PASSWORD_PATTERN", savedPattern).apply();
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putInt("KEY_PASSWORD_TYPE", 2).apply();
        patternLayout.setEnabled(false);
        okPatternText.setEnabled(false);
        resetPatternText.setEnabled(false);
        onBackPressed();


    }

    @Override
    public void onMismatch() {
        // A mismatch only plays the animation; nothing is stored or reset here.
        notifyText.startAnimation(wiggleAnimation);
    }

    @Override
    public void onPatternEntered(String password) {
        okPatternText.setEnabled(true);
        resetPatternText.setEnabled(true);
        okPatternText.setVisibility(View.VISIBLE);
        resetPatternText.setVisibility(View.VISIBLE);
        patternLayout.setEnabled(false);
        savedPattern = password;
    }

    @Override
    public void onResult(int resultCode) {
        // Closes the screen with a fade when the interstitial started by onBackPressed reports the
        // Back code.
        if (resultCode == getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onBannerLoaded(boolean success) {
        // The banner joins the holder only after a successful load; clearing the holder first
        // leaves exactly one child and detaches the AdView before it is added again.
        if (success) {
            if (adView != null && bannerHolder != null) {
                bannerHolder.removeAllViews();
                bannerHolder.addView(adView);
                bannerHolder.setVisibility(View.VISIBLE);
            }
        }
    }

}
