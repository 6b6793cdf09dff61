/*
 * Shows the available paper styles in a two-column grid and saves the tapped one through
 * AppSettings, redrawing the paper overlay at once. onCreate computes layout metrics, reads font,
 * font colour and the current paper style, asks for a banner ad and builds the grid. onResume
 * registers the activity as the application's background listener and calls refreshStyle.
 * onReturnFromBackground shows the lock dialog chosen by the stored password type unless the
 * suppress flag was set by the back-button interstitial. Back either shows an interstitial and
 * waits for onResult, or finishes directly, setting no result in either case.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.adapter.PaperStyleAdapter;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.tupe.my.baby.diary.R;

public class PaperStyleActivity extends Activity implements View.OnClickListener, PaperStyleAdapter.OnItemClickListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener {
    RelativeLayout bannerHolder;
    PinLockDialog pinDialog;
    PatternLockDialog patternDialog;
    SafeLockDialog safeDialog;
    RelativeLayout backgroundLayout;
    RecyclerView styleRecycler;
    PaperStyleAdapter styleAdapter;
    RelativeLayout entryContentHolder;
    RelativeLayout calendarHeader;
    TextView styleTitle;
    ImageView backButton;
    AppSettings settings;
    LayoutSizes layoutHelper;
    Typeface typeface;
    int fontColor;
    RelativeLayout paperOverlay;
    Display display;
    AdView adView;
    /**
     * Set when back shows an interstitial; the next onReturnFromBackground clears it and skips the
     * lock dialog that one time.
     */
    private boolean suppressPasswordPrompt;
    /**
     * Mirrors the stored paper style: read in onCreate and refreshStyle, and replaced by the value
     * setPaperStyle returns after a tap.
     */
    private int selectedPaper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_style);

        //For banner ad
        bannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);

        //Get instance of LayoutSizes class
        layoutHelper = LayoutSizes.getInstance();

        //Get the default display
        display = getWindowManager().getDefaultDisplay();

        //Compute layout size
        layoutHelper.computeLayout(display);

        //Get an instance of app's settings
        settings = AppSettings.getInstance();

        //Set useful references
        typeface = settings.getFont();
        fontColor = settings.getFontColor();
        selectedPaper = settings.getPaperStyle();

        //Initialize the banner ad
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);

        //Set up the views
        initViews();
    }

    /**
     * Re-reads font and paper style (not font colour), so a change saved in onItemClick or
     * elsewhere shows here. Style 4, for example, loads the drawable "paper_4", and the background
     * uses "bg" plus the saved font colour. A name with no drawable gives id 0, which clears the
     * background.
     */
    private void refreshStyle() {
        typeface = settings.getFont();
        selectedPaper = settings.getPaperStyle();

        if (styleTitle != null) {
            styleTitle.setTypeface(typeface);
            styleTitle.setTextColor(Color.WHITE);
            styleTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.paper_style_title));
        }

        if (backgroundLayout != null) {
            int resId = getResources().getIdentifier("bg" + settings.getSavedFontColor(), "drawable", getPackageName());
            backgroundLayout.setBackgroundResource(resId);
        }

        if (paperOverlay != null) {
            int paperId = getResources().getIdentifier("paper_" + selectedPaper, "drawable", getPackageName());
            paperOverlay.setBackgroundResource(paperId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Resume the banner ad
        if (adView != null) {
            adView.resume();
        }

        //Set the activity as the background listener
        ((MyForegroundListenerApplication) getApplication()).setListener(this);

        //Set up the visuals
        refreshStyle();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Pause the banner ad
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onReturnFromBackground() {
        if (suppressPasswordPrompt) {
            suppressPasswordPrompt = false;
        } else {
            // 1 shows the PIN dialog, 2 the pattern dialog, 3 the safe lock; 0, the default, or
            // any other value shows no lock.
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
     * Each dialog is created once, reused, and never shown twice at the same time.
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
     * Same create-once rule as the other two, but the safe lock is refreshed after show instead of
     * themed.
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

        // A separate try per dialog means an exception dismissing one still lets the rest be
        // released and super.onDestroy run.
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
        // Only the first showing dialog is dismissed, and only when success is true.
        if (success) {
            // A failed attempt leaves every dialog open; on success only the first showing one,
            // checked PIN, pattern, safe lock, is closed.
            if (pinDialog != null && pinDialog.isShowing()) {
                pinDialog.dismiss();
            } else if (patternDialog != null && patternDialog.isShowing()) {
                patternDialog.dismiss();
            } else if (safeDialog != null && safeDialog.isShowing()) {
                safeDialog.dismiss();
            }
        }
    }

    private void initViews() {
        suppressPasswordPrompt = false;

        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);

        paperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);

        entryContentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);
        entryContentHolder.setLayoutParams(layoutHelper.getListParams());

        calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHelper.getRowHeight());
        calendarHeader.setLayoutParams(p);

        backButton = (ImageView) findViewById(R.id.entry_back_button);
        backButton.setLayoutParams(layoutHelper.getLeftMiddleParams());
        backButton.setOnClickListener(this);

        styleTitle = (TextView) findViewById(R.id.style_title);

        styleRecycler = (RecyclerView) findViewById(R.id.style_list_recycler);
        // The adapter keeps the typeface and font colour read in onCreate; refreshStyle does not
        // pass later changes to it.
        styleAdapter = new PaperStyleAdapter(this, this, typeface, fontColor);
        styleRecycler.setHasFixedSize(true);

        // Two spans per row, so an item spanning 2 fills a row and one spanning 1 takes half.
        GridLayoutManager glm = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 1 spans the full row, others take one column
                switch (styleAdapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    // For example, if position 0 is type 1 it fills the first row, and positions 1
                    // and 2 of type 0 share the next one.
                    case 1:
                        return 2;
                    default:
                        return 1;
                }
            }
        });

        styleRecycler.setLayoutManager(glm);

        styleRecycler.setItemAnimator(new DefaultItemAnimator());

        styleRecycler.setAdapter(styleAdapter);

        refreshStyle();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.entry_back_button) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // When an interstitial is shown the screen stays open until onResult gets the Back request
        // code; the flag stops the next background return from raising a lock.
        if (AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
            suppressPasswordPrompt = true;
        } else {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // The adapter position is passed straight to settings, and the value it returns, not the
        // raw position, becomes the current style.
        selectedPaper = settings.setPaperStyle(position);

        //Refresh instantly
        refreshStyle();
    }

    @Override
    public void onResult(int requestCode) {
        // Only the Back request code closes the screen; any other code is ignored.
        if (requestCode == getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onBannerLoaded(boolean adLoaded) {
        if (adLoaded) {
            if (adView != null && bannerHolder != null) {
                // Clearing first stops a second successful load from adding the AdView twice; an
                // unsuccessful load leaves the holder untouched.
                bannerHolder.removeAllViews();
                bannerHolder.addView(adView);
                bannerHolder.setVisibility(View.VISIBLE);
            }
        }
    }
}
