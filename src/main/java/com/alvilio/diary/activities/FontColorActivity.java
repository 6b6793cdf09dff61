/*
 * Shows a list of font colors built by ThemeAdapter; a tap stores the color through AppSettings
 * and swaps the backdrop drawable straight away. onCreate reads font, color and paper from the
 * AppSettings singleton, sizes the layout from the display, requests a banner and then calls
 * setUp, which binds the views and the list. On each resume the activity becomes the application's
 * background listener and reapplies the theme. Returning from the background opens a PIN, pattern
 * or safe lock dialog chosen by the stored password type. A back press may show an interstitial
 * instead of closing; skipBackPress then hides the ad's background return, and onResult finishes
 * the screen.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.adapter.ThemeAdapter;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.tupe.my.baby.diary.R;

/**
 * Uses the same lock, banner and back-press flow as the other settings screens. Only the list and
 * the tap handling differ.
 */
public class FontColorActivity extends Activity implements View.OnClickListener,ThemeAdapter.OnThemeClickListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener{

    /**
     * Vertical list of color rows; each tap comes back to onItemClick with the row position.
     */
    RecyclerView colorList;
	ThemeAdapter colorAdapter;
	LayoutSizes sizeHelper;
    AppSettings appSettings;
	ImageView back;
	SharedPreferences pref;
	RelativeLayout contentHolder;
	RelativeLayout background;
	RelativeLayout paperLayout;
	RelativeLayout calendarHeader;
	TextView title;
	Display display;
	RelativeLayout bannerHolder;
	AdView mAdView;

	PatternLockDialog mPatternDialog;
	PinLockDialog mPinLockDialog;
	SafeLockDialog safeDialog;

	Typeface currentFont;
	int color;
	/**
	 * Paper style index, used to build the overlay drawable name in applyTheme, for example 1
	 * gives "paper_1".
	 */
	private int paper;
	/**
	 * Set when onBackPressed shows an interstitial, and consumed by the next
	 * onReturnFromBackground.
	 */
	private boolean skipBackPress;

	/**
	 * computeLayout runs before setUp because setUp reads its layout params from the same
	 * LayoutSizes instance. The banner holder is found first so onBannerLoaded can attach the ad.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_color);

		bannerHolder=(RelativeLayout) findViewById(R.id.BannerHolder);
		sizeHelper= LayoutSizes.getInstance();
		display = getWindowManager().getDefaultDisplay();
		sizeHelper.computeLayout(display);
		appSettings=AppSettings.getInstance();
		currentFont = appSettings.getFont();
		color = appSettings.getFontColor();
		paper = appSettings.getPaperStyle();

		mAdView = AlvilioAdManager.getInstance().createBannerAd(FontColorActivity.this, FontColorActivity.this);
		setUp();
	}

	/**
	 * Re-reads the settings on each call and styles only the bound views. A saved font color of 5,
	 * for example, selects drawable "bg5"; a name with no drawable gives id 0 and clears the
	 * background.
	 */
	private void applyTheme() {

		currentFont = appSettings.getFont();
		color = appSettings.getFontColor();
		paper = appSettings.getPaperStyle();

		if(title != null) {
			title.setTypeface(currentFont);
			title.setTextColor(Color.WHITE);
			title.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.font_color_title));
		}
		if (background != null) {
			int currentColor = appSettings.getSavedFontColor();
			String imgName = "bg" + currentColor;
			int resId = getResources().getIdentifier(imgName, "drawable",
					getPackageName());
			background.setBackgroundResource(resId);
		}
		if (paperLayout != null) {
			String paperName = "paper_" + paper;
			int paperResId = getResources().getIdentifier(paperName, "drawable",
					getPackageName());
			paperLayout.setBackgroundResource(paperResId);
		}
	}

	/**
	 * Registering here makes this screen the target of the application's background callback while
	 * it is in front. applyTheme refreshes the screen after another screen changed the settings.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
		// resume the banner ad
		if(mAdView!=null)mAdView.resume();
		((MyForegroundListenerApplication) getApplication()).setListener(this);
		applyTheme();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// pause the banner ad
		if(mAdView!=null)mAdView.pause();
	}

	/**
	 * Binds and sizes the views, builds the color list and applies the theme. It also resets
	 * skipBackPress.
	 */
	private void setUp(){

        skipBackPress = false;

		background = (RelativeLayout) findViewById(R.id.background_layout);

		paperLayout=(RelativeLayout)findViewById(R.id.entry_paper_overlay);

		pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// The stored color index, default 0, is used only to scroll the list below. applyTheme
		// then replaces color with appSettings.getFontColor().
		color = pref.getInt("KEY_SELECTED_FONT_COLOR",0);

		contentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);
        RelativeLayout.LayoutParams listParams = sizeHelper.getListParams();
        contentHolder.setLayoutParams(listParams);

		calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);
		RelativeLayout.LayoutParams lparamsHeader = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sizeHelper.getRowHeight());
		calendarHeader.setLayoutParams(lparamsHeader);

		back = (ImageView) findViewById(R.id.entry_back_button);
		back.setLayoutParams(sizeHelper.getLeftMiddleParams());
		back.setOnClickListener(this);

        title = (TextView) findViewById(R.id.theme_title);

        colorList = (RecyclerView) findViewById(R.id.theme_list_recycler);
        // The adapter gets only a context and this listener, so selection is reported back through
        // onItemClick.
        colorAdapter = new ThemeAdapter(this,this);
        colorList.setHasFixedSize(true);
        colorList.setAdapter(colorAdapter);
        colorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        colorList.setItemAnimator(new DefaultItemAnimator());

		// move the list to the selected color
		colorList.scrollToPosition(color);

		// Runs after all views are bound, so each null check in applyTheme passes.
		applyTheme();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.entry_back_button:
			onBackPressed();
			break;
		default:
			break;
		}
	}

    /**
     * The dialog is built once and reused. isShowing keeps repeated background returns from
     * stacking it, and its theme is applied after show.
     */
    private void showPinDialog() {
        if (mPinLockDialog == null) {
            mPinLockDialog = new PinLockDialog(FontColorActivity.this, display, this);
        }
        if (!mPinLockDialog.isShowing()) {
            mPinLockDialog.show();
            mPinLockDialog.applyTheme();
        }
    }

    private void showPatternDialog() {
        if (mPatternDialog == null) {
            mPatternDialog = new PatternLockDialog(FontColorActivity.this, display, this);
        }
        if (!mPatternDialog.isShowing()) {
            mPatternDialog.show();
            mPatternDialog.applyTheme();
        }
    }

    private void showSafeDialog() {
        if (safeDialog == null) {
            safeDialog = new SafeLockDialog(FontColorActivity.this, display, this);
        }
        if (!safeDialog.isShowing()) {
            safeDialog.show();
            safeDialog.refresh();
        }
    }

	/**
	 * If an interstitial is shown, closing is left to onResult, and the flag hides the background
	 * return that the ad causes. Otherwise the screen finishes with a fade.
	 */
	@Override
	public void onBackPressed() {
		if(AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), FontColorActivity.this)){
            skipBackPress=true;
        }else{
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
	}

	/**
	 * Stores the tapped color and sets the backdrop straight from the position, using the same
	 * "bg" naming as applyTheme. For example, tapping row 2 loads drawable "bg2". The title and
	 * paper are not restyled here.
	 */
	@Override
	public void onItemClick(View view, int position) {
		color = appSettings.setFontColor(position);
		String imgName="bg"+position;
		int resId = getResources().getIdentifier(imgName, "drawable", getPackageName());
		background.setBackgroundResource(resId);
	}

    /**
     * Separate try blocks let every dialog, and super.onDestroy, be reached even if dismissing one
     * throws. The fields are nulled afterwards.
     */
    @Override
    public void onDestroy() {
        // release the banner ad
        if(mAdView != null) mAdView.destroy();
        try {
            if (mPinLockDialog != null) {
                if (mPinLockDialog.isShowing()) {
                    mPinLockDialog.dismiss();
                }
                mPinLockDialog = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mPatternDialog != null) {
                if (mPatternDialog.isShowing()) {
                    mPatternDialog.dismiss();
                }
                mPatternDialog = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        try{
            if(safeDialog != null){
                if(safeDialog.isShowing()){
                    safeDialog.dismiss();
                }
                safeDialog = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The first call after an interstitial only clears skipBackPress, so no lock dialog covers the
     * ad. Later calls pick the dialog from the stored password type: 1 is PIN, 2 is pattern and 3
     * is safe lock; 0, the default, shows none.
     */
    @Override
    public void onReturnFromBackground() {
        if(skipBackPress){
            skipBackPress = false;
            return;
        }else if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0)==1) {
            showPinDialog();
        }else if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0)==2) {
            showPatternDialog();
        }else if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0)==3){
            showSafeDialog();
        }
    }

    @Override
    public void onUnlockResult(boolean proceed, boolean forgotten) {
        // Only the first visible dialog, in PIN, pattern, safe lock order, is dismissed on
        // success.
        if(proceed){
            if(mPinLockDialog != null && mPinLockDialog.isShowing()){
                mPinLockDialog.dismiss();
            }
            else if(mPatternDialog != null && mPatternDialog.isShowing()){
                mPatternDialog.dismiss();
            }
            else if(safeDialog != null && safeDialog.isShowing()){
                safeDialog.dismiss();
            }
        }
    }

    /**
     * Clearing the holder first keeps a repeated load from adding an AdView that already sits in
     * this holder.
     */
    @Override
    public void onBannerLoaded(boolean isLoaded) {
        if(isLoaded && mAdView!=null && bannerHolder!=null){
            bannerHolder.removeAllViews();
            bannerHolder.addView(mAdView);
            bannerHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the result code matching the Back integer resource closes the screen with a fade.
     */
    @Override
    public void onResult(int what) {
        if(what==getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
