/*
 * Everything is read and built in onCreate, in a fixed order: settings are loaded first, then
 * layout sizes are computed from the display, then the banner is requested, and setUp finally
 * binds the views and the list. Settings live in the AppSettings singleton, and applyTheme reads
 * them again on every call, so a font change made here or on another screen shows up after a tap
 * or on resume. onResume makes this activity the application's background listener. A back press
 * may be turned into an interstitial. The skipBackPress flag ties that ad to
 * onReturnFromBackground, and onResult closes the screen once the ad reports back.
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
import com.alvilio.diary.adapter.FontListAdapter;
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
 * Screen that lists the available fonts and applies the tapped one through AppSettings. It also
 * takes part in the app-wide lock flow: when the app goes to the background it shows the PIN,
 * pattern or safe lock dialog, depending on the stored password type.
 */
public class FontActivity extends Activity implements View.OnClickListener, FontListAdapter.OnFontClickListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener{

    RelativeLayout background;

    RelativeLayout contentHolder;

    RelativeLayout calendarHeader;

    TextView title;

    RecyclerView fontList;

    ImageView back;

    FontListAdapter fontAdapter;

    SharedPreferences pref;

    Display display;

    PatternLockDialog mPatternDialog;

    PinLockDialog mPinLockDialog;

    SafeLockDialog safeDialog;

    RelativeLayout paperLayout;

    RelativeLayout bannerHolder;

    AdView mAdView;

    /**
     * Stored list index read from preferences in setUp; it is given to the adapter and used to
     * scroll the list, and onFontClick does not update it.
     */
    private int selectedFont;

    /**
     * Set by onBackPressed when an interstitial is shown, and cleared by the next
     * onReturnFromBackground.
     */
    private boolean skipBackPress;

    /**
     * Paper style index, used to build the overlay drawable name in applyTheme, for example 2
     * gives "paper_2".
     */
    private int paper;

    AppSettings appSettings;

    Typeface currentFont;

    int color;

    LayoutSizes sizeHelper;

    /**
     * computeLayout must run before setUp, because setUp takes its list, header and back button
     * params from the same LayoutSizes instance. bannerHolder is found before the banner is
     * requested, so onBannerLoaded has somewhere to put the ad.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_font);

		bannerHolder=(RelativeLayout) findViewById(R.id.BannerHolder);
		sizeHelper = LayoutSizes.getInstance();
		display = getWindowManager().getDefaultDisplay();
		sizeHelper.computeLayout(display);

		appSettings = AppSettings.getInstance();
		appSettings.load(this);
		currentFont = appSettings.getFont();
		color = appSettings.getFontColor();
		paper = appSettings.getPaperStyle();

		mAdView = AlvilioAdManager.getInstance().createBannerAd(FontActivity.this, FontActivity.this);
		setUp();
	}

	/**
	 * Reads font, color and paper from AppSettings again on each call, then styles only the views
	 * that are already bound. For example, a saved font color of 3 selects drawable "bg3". If no
	 * drawable has that name, getIdentifier returns 0 and setBackgroundResource(0) clears the
	 * background.
	 */
	private void applyTheme() {

		currentFont = appSettings.getFont();
		color = appSettings.getFontColor();
		paper = appSettings.getPaperStyle();

		if(title != null) {
			title.setTypeface(currentFont);
			title.setTextColor(Color.WHITE);
			title.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.font_title));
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
     * Registration happens on each resume, so the application reports background returns to
     * whichever of these screens is in front. applyTheme picks up settings changed while this
     * screen was hidden.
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
	 * Binds the views, sizes them from LayoutSizes, builds the font list and then applies the
	 * theme. It also resets skipBackPress.
	 */
	private void setUp(){

        skipBackPress = false;

        background = (RelativeLayout)findViewById(R.id.background_layout);

        paperLayout = (RelativeLayout)findViewById(R.id.entry_paper_overlay);

		pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Defaults to 0 when no font has been stored yet.
        selectedFont = pref.getInt("KEY_SELECTED_FONT", 0);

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

        fontList = (RecyclerView) findViewById(R.id.font_list_recycler);
        // The adapter gets the stored index and the current font color, and it reports taps back
        // through onFontClick.
        fontAdapter = new FontListAdapter(FontActivity.this, FontActivity.this, selectedFont, color);
        fontList.setHasFixedSize(true);
        fontList.setAdapter(fontAdapter);
        fontList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        fontList.setItemAnimator(new DefaultItemAnimator());

		// move the list to the selected font
		fontList.scrollToPosition(selectedFont-1);

		// Runs last, so title, background and paperLayout are already bound and none of the null
		// checks skips a view.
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
     * Creates the dialog once and reuses it. The isShowing check stops repeated background returns
     * from opening it twice. Theming is applied only after show.
     */
    private void showPinDialog() {
        if (mPinLockDialog == null) {
            mPinLockDialog = new PinLockDialog(this, display, this);
        }
        if (!mPinLockDialog.isShowing()) {
            mPinLockDialog.show();
            mPinLockDialog.applyTheme();
        }
    }

    private void showPatternDialog() {
        if (mPatternDialog == null) {
            mPatternDialog = new PatternLockDialog(this, display, this);
        }
        if (!mPatternDialog.isShowing()) {
            mPatternDialog.show();
            mPatternDialog.applyTheme();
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

	/**
	 * When the interstitial is shown, this screen stays open: onResult finishes it later, and the
	 * flag hides the background return caused by the ad. Otherwise it finishes here with a fade
	 * transition.
	 */
	@Override
	public void onBackPressed() {
        if(AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), FontActivity.this)) {
            skipBackPress = true;
        }else {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
	}

	/**
	 * setFont stores the choice for this position and returns its Typeface. applyTheme then
	 * restyles the title from the stored settings.
	 */
	@Override
	public void onFontClick(View listView, int position) {
        currentFont = appSettings.setFont(position);
		applyTheme();
	}

    /**
     * Each dialog is torn down in its own try block, so an exception while dismissing one does not
     * skip the others or super.onDestroy. The fields are nulled so the dialogs are not reused.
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

    @Override
    public void onUnlockResult(boolean proceed, boolean forgotten) {
        // Only one dialog is dismissed per result: PIN is checked first, then pattern, then
        // safe lock. A failed attempt (proceed false) leaves the dialog on screen.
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

    @Override
    public void onReturnFromBackground() {
        // A pending interstitial ad sets this flag in onBackPressed. Leaving the app for the ad
        // then triggers onReturnFromBackground once, and that one call is skipped so the lock dialog does
        // not appear over the ad. The flag is cleared here, so the next real background still
        // locks.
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

    /**
     * Finishes only when the result code equals the Back integer resource, the same code
     * onBackPressed passed to showInterstitial. Other codes leave the screen open.
     */
    @Override
    public void onResult(int what) {
        if(what==getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * removeAllViews runs before addView, so a second load does not try to add an AdView that
     * already has this holder as its parent.
     */
    @Override
    public void onBannerLoaded(boolean isLoaded) {
        if(isLoaded && mAdView!=null && bannerHolder!=null){
            bannerHolder.removeAllViews();
            bannerHolder.addView(mAdView);
            bannerHolder.setVisibility(View.VISIBLE);
        }
    }
}
