/*
 * Shows a vertical list of moods and returns the tapped one to the caller as a one-based result
 * code, scrolling first to the mood passed in the "SELECTED_MOOD" extra. onCreate computes layout
 * metrics, reads the theme from AppSettings, asks for a banner ad and builds the views. onResume
 * registers the activity as the application's background listener and reapplies the theme. When
 * onReturnFromBackground is called, one of three lock dialogs is shown according to the stored
 * password type, unless the back-button interstitial has just set the suppress flag. Back shows an
 * interstitial first when one is available, and onResult then closes the screen.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.adapter.MoodListAdapter;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.tupe.my.baby.diary.R;

public class MoodListActivity extends Activity implements View.OnClickListener, MoodListAdapter.OnMoodClickListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener {
    RelativeLayout bannerHolder;
    PinLockDialog pinDialog;
    PatternLockDialog patternDialog;
    SafeLockDialog safeDialog;
    RecyclerView moodListRecycler;
    MoodListAdapter moodAdapter;
    RelativeLayout entryContentHolder;
    RelativeLayout calendarHeader;
    TextView moodTitle;
    ImageView backButton;
    AppSettings settings;
    LayoutSizes layoutHelper;
    Typeface typeface;
    int fontColor;
    RelativeLayout backgroundLayout;
    RelativeLayout paperOverlay;
    Display display;
    AdView adView;
    /**
     * One-shot flag: set when back shows an interstitial, then cleared by the next
     * onReturnFromBackground, which skips the lock dialog that one time.
     */
    private boolean suppressPasswordPrompt;
    /**
     * One-based mood number, used both to tell the adapter which mood is current and to scroll the
     * list to position selectedMood - 1.
     */
    private int selectedMood;
    /**
     * Used to build the overlay drawable name "paper_" + paperStyle in refreshTheme.
     */
    private int paperStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mood_list);

        //For banner ad
        bannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);

        //Get instance of LayoutSizes class
        layoutHelper = LayoutSizes.getInstance();

        //Get the default display
        display = getWindowManager().getDefaultDisplay();

        //Compute layout metrics
        layoutHelper.computeLayout(display);

        settings = AppSettings.getInstance();

        typeface = settings.getFont();

        fontColor = settings.getFontColor();

        paperStyle = settings.getPaperStyle();

        // Defaults to 1 when the caller passes no extra, so the list then starts at position 0.
        selectedMood = getIntent().getIntExtra("SELECTED_MOOD", 1);

        //Initialize banner ad
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);

        //Set up views
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Resume banner ad
        if (adView != null) {
            adView.resume();
        }

        //Add this activity as the listener for background changes
        ((MyForegroundListenerApplication) getApplication()).setListener(this);

        //Set up visuals
        refreshTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Pause banner ad
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onReturnFromBackground() {
        if (suppressPasswordPrompt) {
            suppressPasswordPrompt = false;
        } else {
            // Type 1 shows the PIN dialog, 2 the pattern dialog and 3 the safe lock; 0, the
            // default, or any other value shows nothing. The preference is read again for each
            // comparison.
            if (this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                showPinDialog();
            } else if (this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                showPatternDialog();
            } else if (this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                showSafeDialog();
            }
        }
    }

    /**
     * The dialog is created once and reused, and a dialog that is already showing is not shown
     * again.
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

    private void showPatternDialog() {
        if (patternDialog == null) {
            patternDialog = new PatternLockDialog(this, display, this);
        }

        if (!patternDialog.isShowing()) {
            patternDialog.show();
            patternDialog.applyTheme();
        }
    }

    /**
     * The safe lock follows the same create-once rule but calls refresh after show instead of
     * applyTheme.
     */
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
        //Destroy the banner ad
        if (adView != null) {
            adView.destroy();
        }

        // Each dialog is released in its own try block, so a failure dismissing one does not stop
        // the others from being released or super.onDestroy from running. Nulling the fields makes
        // a later show call build a fresh dialog.
        try {
            if (pinDialog != null) {
                if (pinDialog.isShowing()) {
                    pinDialog.dismiss();
                }
                pinDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (patternDialog != null) {
                if (patternDialog.isShowing()) {
                    patternDialog.dismiss();
                }
                patternDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (safeDialog != null) {
                if (safeDialog.isShowing()) {
                    safeDialog.dismiss();
                }
                safeDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onUnlockResult(boolean success, boolean forgotten) {
        // Only a successful unlock closes a dialog, and only the first one found
        // showing, in the order PIN, pattern, safe lock. When success is false the lock
        // stays up.
        if (success) {
            if (pinDialog != null && pinDialog.isShowing()) {
                pinDialog.dismiss();
            } else if (patternDialog != null && patternDialog.isShowing()) {
                patternDialog.dismiss();
            } else if (safeDialog != null && safeDialog.isShowing()) {
                safeDialog.dismiss();
            }
        }
    }

    /**
     * Re-reads font, font colour and paper style on each resume, so changes made on another screen
     * appear here. The title is always white, whatever the font colour. The background name comes
     * from the saved font colour, for example 2 gives "bg2"; if no drawable has that name
     * getIdentifier returns 0, and setBackgroundResource(0) removes the background.
     */
    private void refreshTheme() {
        typeface = settings.getFont();
        fontColor = settings.getFontColor();
        paperStyle = settings.getPaperStyle();

        if (moodTitle != null) {
            moodTitle.setTypeface(typeface);
            moodTitle.setTextColor(Color.WHITE);
            moodTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.mood_activity_text));
        }

        if (backgroundLayout != null) {
            int resId = getResources().getIdentifier("bg" + settings.getSavedFontColor(), "drawable", getPackageName());
            backgroundLayout.setBackgroundResource(resId);
        }

        if (paperOverlay != null) {
            int paperId = getResources().getIdentifier("paper_" + paperStyle, "drawable", getPackageName());
            paperOverlay.setBackgroundResource(paperId);
        }
    }

    private void initViews() {
        suppressPasswordPrompt = false;

        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);

        paperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);

        entryContentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);
        // Sizes come from the LayoutSizes values computed in onCreate.
        entryContentHolder.setLayoutParams(layoutHelper.getListParams());

        calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);
        // Full-width header whose height is the helper's row height.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHelper.getRowHeight());
        calendarHeader.setLayoutParams(p);

        backButton = (ImageView) findViewById(R.id.entry_back_button);
        backButton.setLayoutParams(layoutHelper.getLeftMiddleParams());
        backButton.setOnClickListener(this);

        moodTitle = (TextView) findViewById(R.id.mood_title);

        moodListRecycler = (RecyclerView) findViewById(R.id.mood_list_recycler);
        // Typeface and font colour are passed as they were in onCreate; refreshTheme later updates
        // only this activity's fields, not the adapter.
        moodAdapter = new MoodListAdapter(this, this, selectedMood, typeface, fontColor, display);
        moodListRecycler.setHasFixedSize(true);

        moodListRecycler.setAdapter(moodAdapter);

        moodListRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        moodListRecycler.setItemAnimator(new DefaultItemAnimator());

        // Converts the one-based mood into a zero-based position, for example mood 3 scrolls to
        // position 2.
        moodListRecycler.scrollToPosition(selectedMood - 1);

        refreshTheme();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.entry_back_button) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // When showInterstitial returns true the screen stays open and the Back request code later
        // arrives in onResult, which finishes it; the flag keeps the next background return from
        // raising a lock.
        if (AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
            suppressPasswordPrompt = true;
        } else {
            // RESULT_OK is -1, so it never equals a mood result, which is always at least 1.
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
    }

    @Override
    public void onMoodClick(View v, int position) {
        // The result code is the one-based mood, for example position 0 returns 1, matching the
        // numbering of the SELECTED_MOOD extra; no data intent is attached.
        setResult(position + 1);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onResult(int requestCode) {
        // Other request codes are ignored, and this path sets no result of its own.
        if (requestCode == getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onBannerLoaded(boolean adLoaded) {
        if (adLoaded) {
            if (adView != null && bannerHolder != null) {
                // Clearing the holder first keeps a repeated load from adding the same AdView
                // twice; a failed load leaves the holder as it was.
                bannerHolder.removeAllViews();
                bannerHolder.addView(adView);
                bannerHolder.setVisibility(View.VISIBLE);
            }
        }
    }
}
